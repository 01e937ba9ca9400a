/*
 * Checks IcsParser on small calendars built from VEVENT bodies and a millisecond window. Each
 * occurrence is turned into "title begin end allDay" so a whole result can be compared as a list
 * of strings. The cases cover recurrence expansion limited to the window, overrides that replace
 * one occurrence, cancelled events, the calendar name, and the ways an event is judged to be
 * all-day.
 */
package sk.galvira.agenda.feeds

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class IcsParserTest {
    /**
     * Midnight UTC of an ISO date, in epoch milliseconds; used for window bounds.
     */
    private fun ms(iso: String) = Instant.parse("${iso}T00:00:00Z").toEpochMilli()
    /**
     * A property parameter giving a local time zone; the timestamps that follow it have no Z.
     */
    private val bratislava = ";TZID=Europe/Bratislava:"

    /** Parses VEVENT bodies (lines split by '|'); gives the name and "title begin end allDay" per occurrence. */
    private fun parse(from: String, to: String, vararg events: String, header: String = "") =
        IcsParser.parse((listOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//t//t//EN$header") +
            events.flatMap { listOf("BEGIN:VEVENT") + it.split("|") + "END:VEVENT" } + "END:VCALENDAR")
            .joinToString("\r\n"), ms(from), ms(to))
            .let { c -> c.name to c.occurrences.map { "${it.title} ${Instant.ofEpochMilli(it.begin)} ${Instant.ofEpochMilli(it.end)} ${it.allDay}" } }

    @Test
    fun recurrenceExpandsInWindowOverridesReplaceAndCancelledAreSkipped() {
        // The window runs from Mar 12 to Mar 15, so the Mar 11 start and the occurrences after Mar
        // 14 from the ten-count daily rule fall outside it.
        val (name, occ) = parse("2024-03-12", "2024-03-15",
            "UID:d|SUMMARY:Daily|DTSTART:20240311T090000Z|DTEND:20240311T100000Z|RRULE:FREQ=DAILY;COUNT=10",
            "UID:d|RECURRENCE-ID:20240313T090000Z|SUMMARY:Moved|DTSTART:20240313T150000Z|DTEND:20240313T160000Z",
            "UID:x|SUMMARY:Gone|STATUS:CANCELLED|DTSTART:20240312T120000Z|DTEND:20240312T130000Z",
            header = "\r\nX-WR-CALNAME: Team ")
        // The X-WR-CALNAME value " Team " comes back trimmed.
        assertEquals("Team", name)
        // The Mar 13 occurrence is replaced by the override with the same UID and its moved times,
        // and the cancelled event gives no occurrence.
        assertEquals(listOf(
            "Daily 2024-03-12T09:00:00Z 2024-03-12T10:00:00Z false",
            "Moved 2024-03-13T15:00:00Z 2024-03-13T16:00:00Z false",
            "Daily 2024-03-14T09:00:00Z 2024-03-14T10:00:00Z false",
        ), occ)
    }

    @Test
    fun allDayFromDateValueOutlookFlagAndMidnightSpans() {
        // B and D use Bratislava local midnights, and both come out as midnight UTC of the same
        // dates.
        val (name, occ) = parse("2024-03-10", "2024-03-25",
            "UID:a|SUMMARY:A|DTSTART;VALUE=DATE:20240312|DTEND;VALUE=DATE:20240314",
            "UID:b|SUMMARY:B|DTSTART${bratislava}20240315T000000|DTEND${bratislava}20240316T000000|X-MICROSOFT-CDO-ALLDAYEVENT:TRUE",
            "UID:c|SUMMARY:C|DTSTART:20240317T000000Z|DTEND:20240318T000000Z",
            "UID:d|SUMMARY:D|DTSTART${bratislava}20240318T000000|DTEND${bratislava}20240320T000000",
            "UID:e|SUMMARY:E|DTSTART:20240320T090000Z|DTEND:20240320T100000Z")
        // With no X-WR-CALNAME the name is null.
        assertEquals(null, name)
        // A is all-day by its DATE values, B by the Microsoft all-day flag, and C and D because
        // they run from midnight to midnight. E has times of day and stays timed.
        assertEquals(listOf(
            "A 2024-03-12T00:00:00Z 2024-03-14T00:00:00Z true",
            "B 2024-03-15T00:00:00Z 2024-03-16T00:00:00Z true",
            "C 2024-03-17T00:00:00Z 2024-03-18T00:00:00Z true",
            "D 2024-03-18T00:00:00Z 2024-03-20T00:00:00Z true",
            "E 2024-03-20T09:00:00Z 2024-03-20T10:00:00Z false",
        ), occ)
    }
}
