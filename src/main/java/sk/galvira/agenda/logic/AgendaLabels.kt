package sk.galvira.agenda.logic

/** Labels the pure logic needs. */
data class AgendaLabels(
    val today: String,
    val tomorrow: String,
    val allDay: String,
    val fromFormat: String,
    val untilFormat: String,
)
