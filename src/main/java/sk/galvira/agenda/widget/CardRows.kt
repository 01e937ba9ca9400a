/*
 * Draws each row of a card in list order, picking the composable by row type and spacing rows with
 * gap except after the last one.
 */
package sk.galvira.agenda.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.layout.ColumnScope
import androidx.glance.text.FontFamily

internal class CardRows(
    private val cardRows: List<RowItem>,
    private val gap: Dp,
    private val style: WidgetStyle,
    private val colors: GlanceColors,
    private val family: FontFamily,
    private val scale: Float,
    private val compact: Boolean,
    private val timeCol: Dp,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Example: with three rows the first two get gap and the third gets 0.dp, and a lone row
        // gets 0.dp.
        cardRows.forEachIndexed { i, row ->
            // The last row of a card gets no gap below it.
            val g = if (i == cardRows.lastIndex) 0.dp else gap
            // Message rows produce nothing here, but they still count toward the last-index check.
            when (row) {
                is RowItem.Event -> EventRow(
                    row, style, colors, family, scale, compact,
                    timeCol, g, 0.dp,
                )
                is RowItem.NameDay -> NameDayRow(
                    row, style, colors, family, scale, compact,
                    timeCol, g, 0.dp,
                )
                is RowItem.Message -> Unit
            }
        }
    }
}
