/*
 * Builds a fixed set of demo event instances placed relative to a given moment and time zone.
 * `instances` derives today's date and current hour from `nowMillis`, then appends events through
 * a local `add` helper. `at` turns zoned local times into epoch milliseconds, and `allDay` gives
 * UTC-midnight bounds.
 */
package sk.galvira.agenda.data

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import sk.galvira.agenda.R
import sk.galvira.agenda.model.EventInstance

/**
 * Demo events. Timed events are anchored to "now".
 */
object SampleData {

    /**
     * Hour-based times are clamped to 0..23, so near midnight neighbouring events can share the
     * same start.
     */
    fun instances(context: Context, nowMillis: Long, zone: ZoneId): List<EventInstance> {
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        val h = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalTime().hour
        val list = mutableListOf<EventInstance>()
        var id = 1L

        // `id, id++` passes the current id twice and then increments it, so instances are numbered
        // 1, 2, 3… in order of adding.
        fun add(title: Int, loc: Int?, begin: Long, end: Long, allDay: Boolean, color: Int) {
            list.add(
                EventInstance(
                    id, id++, 1, context.getString(title),
                    loc?.let { context.getString(it) }, begin, end, allDay, color,
                )
            )
        }

        // Timed: earlier today, ongoing now, later today, tomorrow
        add(
            R.string.sample_event_1, R.string.sample_location_1,
            at(zone, today, (h - 2).coerceAtLeast(0), 0),
            at(zone, today, (h - 1).coerceAtLeast(0), 0), false, BLUE
        )
        // Starts at the top of the current hour, so it is in progress at `nowMillis`. At 23:10 it
        // runs 23:00–23:30 because the end hour is capped at 23.
        add(
            R.string.sample_event_2, R.string.sample_location_2,
            at(zone, today, h, 0).coerceAtMost(nowMillis),
            at(zone, today, (h + 1).coerceAtMost(23), 30), false, GREEN
        )
        // At 21:00 or later both ends clamp to hour 23, giving 23:00–23:30.
        add(
            R.string.sample_event_5, null,
            at(zone, today, (h + 3).coerceAtMost(23), 0),
            at(zone, today, (h + 4).coerceAtMost(23), 30), false, ORANGE
        )
        // Tomorrow's all-day bounds are UTC midnights, not midnights in `zone`.
        val (b, e) = allDay(today.plusDays(1))
        add(
            R.string.sample_event_3, null,
            b, e, true, PURPLE
        )
        add(
            R.string.sample_event_1, R.string.sample_location_1,
            at(zone, today.plusDays(1), 9, 0),
            at(zone, today.plusDays(1), 9, 30), false, BLUE
        )
        // Spans two calendar days.
        add(
            R.string.sample_event_4, R.string.sample_location_2,
            at(zone, today.plusDays(2), 14, 0),
            at(zone, today.plusDays(3), 12, 0), false, GREEN
        )
        add(
            R.string.sample_event_5, null,
            at(zone, today.plusDays(5), 18, 0),
            at(zone, today.plusDays(5), 19, 0), false, ORANGE
        )

        return list
    }

    /**
     * For a local time inside a DST gap, `atZone` shifts it later by the gap's length.
     */
    private fun at(zone: ZoneId, d: LocalDate, h: Int, m: Int) =
        d.atTime(LocalTime.of(h, m)).atZone(zone).toInstant().toEpochMilli()

    // All-day bounds are expressed as UTC midnights.
    private fun allDay(d: LocalDate, days: Int = 1): Pair<Long, Long> =
        d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() to
            d.plusDays(days.toLong()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    /**
     * The hex literals exceed Int range, so they are Long and `toInt()` keeps the ARGB bits with
     * full alpha.
     */
    private const val BLUE = 0xFF1E88E5.toInt()
    private const val GREEN = 0xFF43A047.toInt()
    private const val ORANGE = 0xFFFB8C00.toInt()
    private const val PURPLE = 0xFF8E24AA.toInt()
}
