/*
 * Checks the text DetailFormat.whenText gives for an event's time span in English and Slovak, in
 * 24-hour and 12-hour form. All-day spans are read as UTC dates with an exclusive end. Timed spans
 * are shown in the Bratislava zone, with the date written once for a same-day span and twice for a
 * span that crosses days.
 */
package sk.galvira.agenda.logic

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import sk.galvira.agenda.settings.Language

class DetailFormatTest {
    private val zone = ZoneId.of("Europe/Bratislava")
    private val day = LocalDate.of(2024, 3, 12)

    /**
     * Local Bratislava time on Mar 12, 2024 plus d days.
     */
    private fun at(d: Long, h: Int, m: Int = 0) = day.plusDays(d).atTime(h, m).atZone(zone).toInstant().toEpochMilli()
    /**
     * Midnight UTC, matching how all-day bounds are stored.
     */
    private fun utc(d: Long) = day.plusDays(d).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
    /**
     * Defaults to English and a 24-hour clock.
     */
    private fun text(b: Long, e: Long, allDay: Boolean = false, lang: Language = Language.EN, use24h: Boolean = true) =
        DetailFormat.whenText(b, e, allDay, lang, use24h, zone, "All day")

    @Test
    fun allDaySingleAndRangeReadAsUtcDates() {
        // The end is exclusive: Mar 12 to Mar 13 is the single day Mar 12.
        assertEquals("Tue, Mar 12, 2024 · All day", text(utc(0), utc(1), allDay = true))
        // An end on the begin date collapses to the single day.
        assertEquals("Tue, Mar 12, 2024 · All day", text(utc(0), utc(0), allDay = true))
        // An end of Mar 15 shows as Mar 14, the last day covered. The year is written only once,
        // at the end.
        assertEquals("Tue, Mar 12 – Thu, Mar 14, 2024", text(utc(0), utc(3), allDay = true))
    }

    @Test
    fun timedSameDayCrossDayAndZeroLengthPerLanguage() {
        // A same-day span writes the date once, followed by both times.
        assertEquals("Tue, Mar 12, 2024, 9:00 – 10:30", text(at(0, 9), at(0, 10, 30)))
        assertEquals("Tue, Mar 12, 2024, 9:00 AM – 10:30 AM", text(at(0, 9), at(0, 10, 30), use24h = false))
        // A span that crosses days writes the date with each time, and the year only on the second
        // date.
        assertEquals("Tue, Mar 12 22:00 – Wed, Mar 13, 2024 1:00", text(at(0, 22), at(1, 1)))
        // A zero-length span shows only the begin time.
        assertEquals("Tue, Mar 12, 2024, 9:00", text(at(0, 9), at(0, 9)))
        assertEquals("Ut 12. 3. 2024, 9:00 – 10:30", text(at(0, 9), at(0, 10, 30), lang = Language.SK))
        // In Slovak only the leading weekday is capitalised.
        assertEquals("Ut 12. 3. 22:00 – st 13. 3. 2024 1:00", text(at(0, 22), at(1, 1), lang = Language.SK))
    }
}
