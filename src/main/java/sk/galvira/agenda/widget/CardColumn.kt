/*
 * Stacks one card's rows vertically at full width with rounded corners; it is the middle layer
 * between CardItem, which wraps it in a padded Box, and CardRows, which draws each row.
 */
package sk.galvira.agenda.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxWidth
import androidx.glance.text.FontFamily

/**
 * Keeps the card's rows and rendering settings only to hand them unchanged to CardRows when
 * composed.
 */
internal class CardColumn(
    private val style: WidgetStyle,
    private val cardRows: List<RowItem>,
    private val gap: Dp,
    private val colors: GlanceColors,
    private val family: FontFamily,
    private val scale: Float,
    private val compact: Boolean,
    private val timeCol: Dp,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The corner radius comes from style.rowCorners.radius, turned into dp, so every card
        // shares the row corner setting.
        Column(
            modifier = GlanceModifier.fillMaxWidth()
                .cornerRadius(style.rowCorners.radius.dp),
            content = CardRows(
                cardRows,
                gap,
                style,
                colors,
                family,
                scale,
                compact,
                timeCol
            )
        )
    }
}
