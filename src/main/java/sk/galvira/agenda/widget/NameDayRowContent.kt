/*
 * Draws one name-day row inside a Glance row: first a color marker tinted a fixed gray, then
 * either the label and the names side by side or a stacked column. All sizes, paddings and text
 * styles arrive precomputed through the constructor, so Content only arranges them. It must run in
 * a RowScope because it uses defaultWeight.
 */
package sk.galvira.agenda.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import sk.galvira.agenda.settings.RowLayout
import sk.galvira.agenda.settings.RowPadding

/**
 * Draws a name-day row: a color marker followed by either the label in
 * the time column and the names beside it (TIME_LEFT), or a stacked column.
 *
 * @param compact short name-day row: names in the TIME_LEFT layout wrap to 2 lines
 *   instead of 3.
 */
internal class NameDayRowContent(
    private val s: WidgetStyle,
    private val row: RowItem.NameDay,
    private val pad: RowPadding,
    private val scale: Float,
    private val c: GlanceColors,
    private val timeCol: Dp,
    private val hPad: Dp,
    private val vPad: Dp,
    private val timeStyle: TextStyle,
    private val compact: Boolean,
    private val titleStyle: TextStyle,
) {
    @Composable
    fun RowScope.Content() {
        val marker = WidgetColors.nameDayMarker(s, row)
        // The marker slot width comes from WidgetColors.markerSlotDp, using the marker style, the
        // horizontal row padding and the UI scale.
        ColorMarkerView(
            marker = marker,
            color = c.fixed(WidgetColors.NAME_DAY_ACCENT),
            slot = WidgetColors.markerSlotDp(s, marker, pad.horizontal.toFloat(), scale).dp,
            dotPad = s.rowPadding.horizontal.dp,
            scale = scale,
        )
        // TIME_LEFT gives the label a fixed timeCol-wide column, so labels line up with event
        // times in other rows. Every other layout falls through to the stacked column.
        if (s.rowLayout == RowLayout.TIME_LEFT) {
            Text(
                text = row.label,
                modifier = GlanceModifier.width(timeCol).padding(start = hPad, top = vPad, bottom = vPad),
                style = timeStyle,
                maxLines = 2,
            )
            // defaultWeight gives the names all the width left after the marker and label column.
            // The 6dp start padding is the gap between the two columns.
            Text(
                text = row.names,
                modifier = GlanceModifier.defaultWeight().padding(start = 6.dp, top = vPad, end = hPad, bottom = vPad),
                style = titleStyle,
                maxLines = if (compact) 2 else 3,
            )
        } else {
            // With no separate label column, hPad is applied on both sides of the stacked column.
            Column(modifier = GlanceModifier.defaultWeight().padding(start = hPad, top = vPad, end = hPad, bottom = vPad)) {
                NameDayRowColumn(row, titleStyle, compact, timeStyle).run { invoke() }
            }
        }
    }
}
