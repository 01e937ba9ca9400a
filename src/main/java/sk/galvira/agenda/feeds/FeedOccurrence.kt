package sk.galvira.agenda.feeds

/**
 * One occurrence parsed from an `.ics` payload: a single VEVENT instance, with any `RRULE`
 * already expanded into concrete instances by ical4j.
 *
 * Carries the display-level fields (title, time span, location, description, URL) plus [raw]:
 * the serialized text of the event's DTSTART, DTEND, DURATION, RRULE, RECURRENCE-ID and Outlook
 * all-day properties, one per line.
 *
 * Times are epoch-millis. Timed events use the real instant; all-day events are anchored at
 * UTC midnight and span at least one day.
 */
data class FeedOccurrence(
    val uid: String,
    val title: String,
    val location: String?,
    val description: String?,
    val url: String?,
    val begin: Long,
    val end: Long,
    val allDay: Boolean,
    val raw: String = "",
)
