package sk.galvira.agenda.widget

import androidx.compose.runtime.Composable
import androidx.glance.layout.ColumnScope
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/** The names above the label of a name-day row in the stacked layout. */
internal class NameDayRowColumn(
    private val row: RowItem.NameDay,
    private val titleStyle: TextStyle,
    private val compact: Boolean,
    private val timeStyle: TextStyle
) {
  @Composable
  fun ColumnScope.invoke() {
      // Names get one line more than event titles: 2 when compact, 3 otherwise.
      Text(row.names, style = titleStyle, maxLines = if (compact) 2 else 3)
      Text(row.label, style = timeStyle, maxLines = 1)
    }
}
