/*
 * Groups event instances by the local dates they cover inside the visible range and tags each row
 * with its place in a multi-day span and its status relative to now. It then walks the range day
 * by day, deciding which days appear and capping event rows. Rows cut by the cap become one
 * overflow marker, and the snapshot also carries the next instant when statuses can change.
 */
package sk.galvira.agenda.logic

import java.time.LocalDate
import java.time.ZoneId

import sk.galvira.agenda.model.AgendaDay
import sk.galvira.agenda.model.AgendaRow
import sk.galvira.agenda.model.AgendaSnapshot
import sk.galvira.agenda.model.DayPart
import sk.galvira.agenda.model.EventInstance
import sk.galvira.agenda.model.EventStatus
import sk.galvira.agenda.settings.AgendaSettings
import sk.galvira.agenda.settings.EmptyDaysMode

/**
 * Pure transformer from raw EventInstances to a display AgendaSnapshot.
 * No Android, no I/O — fully unit-testable.
 */
object AgendaBuilder {

    fun build(
        instances: List<EventInstance>,
        nowMillis: Long,
        zone: ZoneId,
        days: Int,
        emptyDays: EmptyDaysMode,
        maxRows: Int = AgendaSettings.MAX_ROWS,
        /** Visible days that are shown even when they have no event. */
        extraDays: Set<LocalDate> = emptySet(),
    ): AgendaSnapshot {
        val today = AgendaMath.localDate(nowMillis, zone)
        val range = AgendaMath.visibleRange(today, days)

        val byDay = mutableMapOf<LocalDate, MutableList<AgendaRow.Event>>()
        // Instances sharing an instanceId are kept once, and the first occurrence wins.
        for (inst in instances.distinctBy { it.instanceId }) {
            val dates = AgendaMath.localDates(inst, zone)
            for ((idx, date) in dates.withIndex()) {
                if (date !in range) continue
                // Position is taken in the full date list, not the visible part, so a three-date
                // event gives FIRST, MIDDLE, LAST even when only its last date is in range.
                val part = when {
                    dates.size == 1 -> DayPart.SINGLE
                    idx == 0 -> DayPart.FIRST
                    idx == dates.lastIndex -> DayPart.LAST
                    else -> DayPart.MIDDLE
                }
                val status = status(inst, date, today, nowMillis)
                byDay.getOrPut(date) { mutableListOf() }
                    .add(AgendaRow.Event(inst, date, part, status))
            }
        }

        // Sorting descending on a Boolean puts all-day-like rows first; the rest are ordered by
        // begin, then end, then case-insensitive title.
        val rowOrder = compareByDescending<AgendaRow.Event> { it.allDayLike }
            .thenBy { it.instance.begin }
            .thenBy { it.instance.end }
            .thenBy { it.instance.title.lowercase() }

        val agendaDays = mutableListOf<AgendaDay>()
        var totalRows = 0
        var overflow = 0

        var date = range.start
        while (!date.isAfter(range.endInclusive)) {
            val dayRows = (byDay[date] ?: emptyList()).sortedWith(rowOrder)
            val isEmptyDay = dayRows.isEmpty()
            val include = when {
                !isEmptyDay -> true
                date in extraDays -> true
                emptyDays == EmptyDaysMode.ALL_DAYS -> true
                emptyDays == EmptyDaysMode.TODAY_ALWAYS -> date == today
                else -> false
            }
            if (include) {
                if (isEmptyDay) {
                    // Days requested through extraDays stay without rows, while other empty days
                    // get one Empty placeholder.
                    val rows = if (date in extraDays) emptyList() else listOf(AgendaRow.Empty)
                    agendaDays.add(AgendaDay(date, rows))
                } else {
                    // Only event rows count toward the cap. With maxRows 5 and days holding 3 and
                    // 4 events, the second day keeps 2 and adds 2 to overflow; any later event day
                    // is left out whole.
                    val remaining = maxRows - totalRows
                    if (remaining <= 0) {
                        overflow += dayRows.size
                    } else {
                        val kept = dayRows.take(remaining)
                        overflow += dayRows.size - kept.size
                        agendaDays.add(AgendaDay(date, kept))
                        totalRows += kept.size
                    }
                }
            }
            date = date.plusDays(1)
        }

        if (overflow > 0) {
            // Add overflow marker to the last day that has events.
            val lastIdx = agendaDays.indexOfLast { d -> d.rows.any { it is AgendaRow.Event } }
            // When no kept day has events, as with maxRows 0, the overflow count is dropped.
            if (lastIdx >= 0) {
                val d = agendaDays[lastIdx]
                agendaDays[lastIdx] = d.copy(rows = d.rows + AgendaRow.Overflow(overflow))
            }
        }

        val next = nextBoundary(instances, nowMillis, zone, today)
        return AgendaSnapshot(agendaDays, next, totalRows)
    }

    private fun status(inst: EventInstance, date: LocalDate, today: LocalDate, now: Long): EventStatus =
        when {
            // Rows on other dates stay UPCOMING. On today, a timed 10:00–11:00 event is CURRENT at
            // 10:30 and ENDED from 11:00.
            date != today -> EventStatus.UPCOMING
            inst.allDay -> EventStatus.CURRENT
            inst.end <= now -> EventStatus.ENDED
            inst.begin <= now -> EventStatus.CURRENT
            else -> EventStatus.UPCOMING
        }

    /**
     * Returns the earliest of the next local midnight and any strictly future begin or end of a
     * timed event touching today, which are the moments when status() gives a different answer.
     */
    fun nextBoundary(instances: List<EventInstance>, now: Long, zone: ZoneId, today: LocalDate): Long {
        var next = AgendaMath.nextLocalMidnight(now, zone)
        for (inst in instances) {
            if (inst.allDay) continue
            if (today !in AgendaMath.localDates(inst, zone)) continue
            if (inst.begin > now && inst.begin < next) next = inst.begin
            if (inst.end > now && inst.end < next) next = inst.end
        }
        return next
    }
}
