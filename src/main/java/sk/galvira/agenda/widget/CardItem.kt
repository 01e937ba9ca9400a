/*
 * Renders one card as a lazy-list item: a full-width Box with bottom padding around a CardColumn,
 * so that padding separates each card from the next.
 */
package sk.galvira.agenda.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.lazy.LazyItemScope
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontFamily
import sk.galvira.agenda.settings.EventGap

/**
 * Takes the same arguments, in the same order, as CardColumn and forwards them untouched.
 */
internal class CardItem(
    private val style: WidgetStyle,
    private val cardRows: List<RowItem>,
    private val gap: Dp,
    private val colors: GlanceColors,
    private val family: FontFamily,
    private val scale: Float,
    private val compact: Boolean,
    private val timeCol: Dp,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The bottom padding uses the fixed EventGap.NORMAL value, not the gap parameter, which
        // only spaces rows inside a card.
        Box(
            modifier = GlanceModifier.fillMaxWidth()
                .padding(bottom = EventGap.NORMAL.dp.dp),
            content = CardColumn(
                style,
                cardRows,
                gap,
                colors,
                family,
                scale,
                compact,
                timeCol
            )
        )
    }
}
