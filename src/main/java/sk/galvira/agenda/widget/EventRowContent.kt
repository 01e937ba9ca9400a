/*
 * Lays out one event row inside a Glance row: a colored marker first, then either a fixed-width
 * time lane beside a title column, or a single column with the time under the title. The style's
 * row layout picks between the two. Compact limits the title to one line and drops the location in
 * both layouts. Sizes, paddings and text styles come precomputed through the constructor; only the
 * marker slot width is derived here.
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

/** Draws an event row's marker, time and title (with the location unless compact). */
internal class EventRowContent(
    private val style: WidgetStyle,
    private val row: RowItem.Event,
    private val padding: RowPadding,
    private val scale: Float,
    private val colors: GlanceColors,
    private val alpha: Float,
    private val timeCol: Dp,
    private val hPad: Dp,
    private val vPad: Dp,
    private val timeStyle: TextStyle,
    private val titleStyle: TextStyle,
    private val compact: Boolean,
    private val subStyle: TextStyle
) {
  @Composable
  fun RowScope.invoke() {
      val marker = WidgetColors.rowMarker(style, row)
      // Slot width in dp is derived from the marker, the passed padding's horizontal value and the
      // scale.
      val slot = WidgetColors.markerSlotDp(style, marker, padding.horizontal.toFloat(), scale).dp
      // The row color is faded by alpha before it is fixed as the marker's Glance color.
      ColorMarkerView(
          marker,
          colors.fixed(WidgetColors.withAlpha(row.color, alpha)),
          slot,
          style.rowPadding.horizontal.dp,
          scale
      )

      if (style.rowLayout == RowLayout.TIME_LEFT) {
        // Fixed time column: the event time stacks in a fixed-width lane on the left, so all
        // titles line up regardless of time length; title (+ location) stack on the right.
        val timeColMod =
            GlanceModifier.width(timeCol)
                .padding(start = hPad, top = vPad, end = 0.dp, bottom = vPad)
        // The title column takes the remaining width through defaultWeight; its 6 dp start padding
        // is the only gap after the time lane, whose end padding is 0.
        val titleColMod =
            GlanceModifier.defaultWeight()
                .padding(start = 6.dp, top = vPad, end = hPad, bottom = vPad)
        // The stacked time gets up to two lines; longer text is cut.
        Text(row.timeStacked, timeColMod, timeStyle, 2)
        Column(titleColMod) {
          Text(row.title, style = titleStyle, maxLines = if (compact) 1 else 2)
          if (row.location != null && !compact)
              Text(row.location, style = subStyle, maxLines = 1)
        }
      } else {
        // Without the time lane, one weighted column holds the title, with the time as its
        // subtitle.
        Column(modifier = GlanceModifier.defaultWeight().padding(start = hPad, top = vPad, end = hPad, bottom = vPad)) {
          Text(row.title, style = titleStyle, maxLines = if (compact) 1 else 2)
          // Time "10:00" and location "Office" give "10:00 · Office"; when compact or without a
          // location, the time shows alone.
          val sub = if (row.location != null && !compact) "${row.time} · ${row.location}" else row.time
          Text(sub, style = timeStyle, maxLines = 1)
        }
      }
    }
}
