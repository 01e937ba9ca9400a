package sk.galvira.agenda.logic

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import sk.galvira.agenda.model.EventInstance

/** Pure (framework-free) date arithmetic. */
object AgendaMath {

    /** Every local date an instance occupies, in order. */
    fun localDates(instance: EventInstance, zone: ZoneId): List<LocalDate> {
        val first: LocalDate
        val last: LocalDate
        if (instance.allDay) {
            // All-day instances are read as UTC calendar dates whatever the zone, so they never
            // shift by the zone offset.
            first = utcDate(instance.begin)
            val endDate = utcDate(instance.end)
            // End is exclusive, so begin and end at UTC midnights three days apart give three
            // dates. An end on or before the begin date still yields the begin date.
            last = if (endDate > first) endDate.minusDays(1) else first
        } else {
            first = Instant.ofEpochMilli(instance.begin).atZone(zone).toLocalDate()
            // Stepping back one millisecond keeps an event that ends exactly at local midnight off
            // the next day.
            val endInstant = if (instance.end > instance.begin) instance.end - 1 else instance.begin
            last = Instant.ofEpochMilli(endInstant).atZone(zone).toLocalDate()
        }
        val out = ArrayList<LocalDate>()
        var d = first
        // The list is never empty, since both branches keep last on or after first.
        while (!d.isAfter(last)) {
            out.add(d)
            d = d.plusDays(1)
        }
        return out
    }

    fun utcDate(epochMillis: Long): LocalDate =
        Instant.ofEpochMilli(epochMillis).atZone(ZoneOffset.UTC).toLocalDate()

    fun localDate(epochMillis: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()

    /** Inclusive range of dates the agenda covers. */
    fun visibleRange(today: LocalDate, days: Int): ClosedRange<LocalDate> =
        today..today.plusDays(days - 1L)

    /**
     * Query window [from, to): from the start of yesterday up to the start of
     * the day after the last visible day.
     */
    fun queryWindow(today: LocalDate, days: Int, zone: ZoneId): LongRange {
        val from = today.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val to = today.plusDays(days + 1L).atStartOfDay(zone).toInstant().toEpochMilli()
        return from until to
    }

    /** The next local midnight strictly after [nowMillis]. */
    fun nextLocalMidnight(nowMillis: Long, zone: ZoneId): Long =
        localDate(nowMillis, zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
}
