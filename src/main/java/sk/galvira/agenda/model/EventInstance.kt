package sk.galvira.agenda.model

/** Jedna konkrétna inštancia udalosti. */
data class EventInstance(
    val eventId: Long,
    val instanceId: Long,
    val calendarId: Long,
    val title: String,
    val location: String?,
    val begin: Long,
    val end: Long,
    val allDay: Boolean,
    val calendarColor: Int,
    val feedUid: String? = null,
)
