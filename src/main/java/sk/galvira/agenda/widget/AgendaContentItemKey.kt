/*
 * Returns Long.MIN_VALUE for every index, after indexing items to check range.
 */
package sk.galvira.agenda.widget

internal class AgendaContentItemKey(private val items: List<RowItem>) : (Int) -> Long {
  override fun invoke(index: Int): Long = run { items[index]; Long.MIN_VALUE }
}
