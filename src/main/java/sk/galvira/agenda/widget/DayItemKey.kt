package sk.galvira.agenda.widget

// Items have no stable id: every index maps to the unspecified item id.
private class DayItemKey(private val items: List<Any?>) : (Int) -> Long {
    override fun invoke(index: Int): Long {
        // Indexing throws IndexOutOfBoundsException for an index outside items.
        items[index]
        return Long.MIN_VALUE
    }
}
