/*
 * Renders the row at a lazy-list index as a message row. The item is cast to RowItem.Message, so
 * any other row type throws ClassCastException.
 */
package sk.galvira.agenda.widget

import androidx.compose.runtime.Composable
import androidx.glance.appwidget.lazy.LazyItemScope
import androidx.glance.text.FontFamily

internal class MessageItemContent(
    private val items: List<RowItem>,
    private val colors: GlanceColors,
    private val family: FontFamily?,
    private val scale: Float
) {
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) = MessageRow(
      items[index] as RowItem.Message,
      colors,
      family,
      scale
  )
}
