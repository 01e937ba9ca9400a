/*
 * Tests AgendaBuilder, which turns event instances into per-day rows for a given now, zone and day
 * count. The rows are Event, Empty or Overflow, and each event row carries a part and a status. A
 * compact string form of a snapshot, such as "d0:a,b d1:c,+2", makes the expected layout readable.
 * The tests cover the row cap and the hidden count, each empty-days mode and extra days, and part,
 * status, ordering and next-redraw times. They also cover the row time text produced by
 * TimeFormatter.
 */
package sk.galvira.agenda.logic

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import sk.galvira.agenda.model.*
import sk.galvira.agenda.settings.EmptyDaysMode
import sk.galvira.agenda.settings.EmptyDaysMode.*
import sk.galvira.agenda.settings.Language

class AgendaBuilderTest {
    private val zone = ZoneId.of("Europe/Bratislava")
    private val today = LocalDate.of(2024, 3, 12)
    /**
     * 10:00 local time on Mar 12, 2024; every status in these tests is judged against this moment.
     */
    private val now = at(0, 10)
    /**
     * Gives each instance a distinct id.
     */
    private var nextId = 1L

    /**
     * Local wall-clock time in Bratislava, offset by days from today, in epoch milliseconds.
     */
    private fun at(day: Long, h: Int, m: Int = 0) = today.plusDays(day).atTime(h, m).atZone(zone).toInstant().toEpochMilli()
    /**
     * Midnight UTC of a date, the form the all-day events here use.
     */
    private fun utc(day: Long) = today.plusDays(day).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
    private fun ev(title: String, begin: Long, end: Long, allDay: Boolean = false) =
        nextId++.let { EventInstance(it, it, 1, title, null, begin, end, allDay, 0) }
    /**
     * Defaults to a cap of 200 rows and no extra days.
     */
    private fun build(list: List<EventInstance>, days: Int, mode: EmptyDaysMode, maxRows: Int = 200, extra: Set<LocalDate> = setOf()) =
        AgendaBuilder.build(list, now, zone, days, mode, maxRows, extra)

    /** Days as "d<offset>:" + rows (title, "-" for Empty, "+N" for Overflow). */
    private fun AgendaSnapshot.shape() = days.joinToString(" ") { d ->
        "d${d.date.toEpochDay() - today.toEpochDay()}:" + d.rows.joinToString(",") {
            // A day with no rows prints as "d1:" with nothing after the colon.
            when (it) {
                is AgendaRow.Event -> it.instance.title
                is AgendaRow.Empty -> "-"
                is AgendaRow.Overflow -> "+${it.hiddenCount}"
            }
        }
    }

    @Test
    fun overflowCapsRowsAndCountsHiddenOnLastDayWithEvents() {
        // Two events today, two tomorrow and one on day 2.
        val list = listOf(ev("a", at(0, 12), at(0, 13)), ev("b", at(0, 14), at(0, 15)),
            ev("c", at(1, 9), at(1, 10)), ev("d", at(1, 11), at(1, 12)), ev("e", at(2, 9), at(2, 10)))
        // Day 1 keeps one row, day 2 has no room left and is left out; empty day 3 stays.
        val capped = build(list, 4, ALL_DAYS, maxRows = 3)
        // With a cap of 3, the overflow row counts d and e (2), including e from the day that was
        // dropped. Day 3 still appears as an Empty row.
        assertEquals("d0:a,b d1:c,+2 d3:-", capped.shape())
        // The overflow row counts toward the total, but the empty row on day 3 does not.
        assertEquals(3, capped.totalRows)
    }

    @Test
    fun emptyDaysFollowModeAndExtraDays() {
        val list = listOf(ev("x", at(2, 9), at(2, 10)))
        // ONLY_WITH_EVENTS shows just day 2; TODAY_ALWAYS adds an empty today; ALL_DAYS fills
        // every day in the range.
        assertEquals("d2:x", build(list, 4, ONLY_WITH_EVENTS).shape())
        assertEquals("d0:- d2:x", build(list, 4, TODAY_ALWAYS).shape())
        assertEquals("d0:- d1:- d2:x d3:-", build(list, 4, ALL_DAYS).shape())
        // Extra days show without rows; ones outside the range are not added.
        assertEquals("d1: d2:x", build(list, 4, ONLY_WITH_EVENTS, extra = setOf(today.plusDays(1), today.plusDays(9))).shape())
    }

    @Test
    fun partsStatusOrderNextBoundaryAndRowTime() {
        // Started yesterday at 20:00 and ends tomorrow at 9:00, so today it covers the whole day.
        val span = ev("span", at(-1, 20), at(1, 9))
        val holiday = ev("holiday", utc(0), utc(1), allDay = true)
        val trip = ev("trip", utc(1), utc(3), allDay = true)
        val list = listOf(ev("later", at(0, 12), at(0, 13)), ev("late", at(0, 22), at(1, 0)),
            ev("current", at(0, 9, 30), at(0, 11)), ev("ended", at(0, 8), at(0, 9)), trip, holiday, span)
        // Every day has events and there are fewer than 200, so every row is an Event and the cast
        // on the next line holds.
        val snap = build(list, 3, ALL_DAYS)
        // Safe only because every day in this build has events and no day is capped.
        val rows = snap.days.map { d -> d.rows.map { it as AgendaRow.Event } }
        // On each day, multi-day and all-day rows come before timed ones, and timed rows follow
        // begin time. At 10:00, "ended" (8–9) is ENDED, "current" (9:30–11) is CURRENT, and later
        // ones are UPCOMING. The span's row tomorrow is UPCOMING even though it is in progress
        // now.
        assertEquals(listOf(
            listOf("span MIDDLE CURRENT", "holiday SINGLE CURRENT", "ended SINGLE ENDED",
                "current SINGLE CURRENT", "later SINGLE UPCOMING", "late SINGLE UPCOMING"),
            listOf("trip FIRST UPCOMING", "span LAST UPCOMING"),
            listOf("trip LAST UPCOMING"),
        ), rows.map { r -> r.map { "${it.instance.title} ${it.part} ${it.status}" } })

        // Next redraw: end of the current event, not all-day edges or tomorrow's end; else midnight.
        assertEquals(at(0, 11), snap.nextBoundary)
        // With only the all-day holiday and the span, whose end is tomorrow at 9:00, no edge
        // applies, so the next redraw is the coming midnight.
        assertEquals(at(1, 0), AgendaBuilder.nextBoundary(listOf(holiday, span), now, zone, today))

        // 24-hour English formatter. The last two labels are patterns that receive a time.
        val fmt = TimeFormatter(Language.EN, true, zone, AgendaLabels("T", "M", "All day", "from %s", "until %s"))
        // A timed event ending at midnight prints its end as "0:00". The span reads "All day" on
        // its middle day and "until 9:00" on its last day.
        assertEquals(listOf("All day", "All day", "8:00 – 9:00", "9:30 – 11:00", "12:00 – 13:00", "22:00 – 0:00",
            "All day", "until 9:00", "All day"), rows.flatten().map { fmt.rowTime(it) })
        // A row marked as the first part of the span, on yesterday's date, prints "from" with its
        // 20:00 begin time.
        assertEquals("from 20:00", fmt.rowTime(AgendaRow.Event(span, today.minusDays(1), DayPart.FIRST, EventStatus.UPCOMING)))
    }
}
