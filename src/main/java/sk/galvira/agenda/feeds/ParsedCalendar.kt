package sk.galvira.agenda.feeds

/**
 * Result of parsing an `.ics` payload: the calendar's own human name (`X-WR-CALNAME`, if the
 * file advertises one — null otherwise) plus all expanded occurrences, in ascending start order.
 */
data class ParsedCalendar(
    val name: String?,
    val occurrences: List<FeedOccurrence>,
)
