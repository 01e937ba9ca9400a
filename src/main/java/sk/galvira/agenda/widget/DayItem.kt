package sk.galvira.agenda.widget

/** A day section: a day header followed by its rows. */
data class DayItem(val header: String, val rows: List<RowItem>)
