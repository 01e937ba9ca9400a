/*
 * Picks what to draw for the lazy-list row at an index by its RowItem subtype. Events and name
 * days get the full style and layout settings; messages get only colors, font and scale.
 */
package sk.galvira.agenda.widget

import androidx.compose.runtime.Composable
import androidx.glance.appwidget.lazy.LazyItemScope
import androidx.compose.ui.unit.dp
import androidx.glance.text.FontFamily

internal class RowItemContent(
    private val items: List<RowItem>,
    private val style: WidgetStyle,
    private val colors: GlanceColors,
    private val family: FontFamily?,
    private val scale: Float,
    private val compact: Boolean,
    private val timeCol: Float,
    private val gap: Float
) {
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    // timeCol and gap are kept as Float and turned into dp on each call.
    when (val row = items[index]) {
      is RowItem.Event ->
          EventRow(row, style, colors, family, scale, compact, timeCol.dp, gap.dp, null)
      is RowItem.NameDay ->
          NameDayRow(row, style, colors, family, scale, compact, timeCol.dp, gap.dp, null)
      is RowItem.Message -> MessageRow(row, colors, family, scale)
    }
  }
}
