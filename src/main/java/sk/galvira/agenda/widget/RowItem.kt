package sk.galvira.agenda.widget

import sk.galvira.agenda.model.EventStatus

/** One flattened row of the widget list: an event, a message or a name-day line. */
sealed class RowItem {
    /**
     * An event row; calendarId and feedUid default to 0 and null, so callers may omit them. begin
     * and end sit alongside the display strings.
     */
    data class Event(
        val title: String,
        val time: String,
        val timeStacked: String,
        val location: String?,
        val color: Int,
        val status: EventStatus,
        val allDayLike: Boolean,
        val eventId: Long,
        val begin: Long,
        val end: Long,
        val calendarId: Long = 0,
        val feedUid: String? = null,
    ) : RowItem()

    /** A single message line. */
    data class Message(val text: String) : RowItem()

    /** A name-day line: a label, the names and whether it is the current day. */
    data class NameDay(
        val label: String,
        val names: String,
        val current: Boolean,
    ) : RowItem()
}
