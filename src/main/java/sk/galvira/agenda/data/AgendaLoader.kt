/*
 * Turns a widget's settings into a LoadResult. load checks calendar permission and enabled feeds,
 * then picks calendar ids through selectedIds. It queries the calendar provider and the feeds over
 * one shared window and passes the merged instances to build, which forwards them with the
 * settings' day counts to AgendaBuilder. Either source alone is enough for a load to go ahead, so
 * each early return fires only when both sources are missing. visibleDates runs no query and works
 * from today and settings.days alone.
 */
package sk.galvira.agenda.data

import android.content.Context
import java.time.LocalDate
import java.time.ZoneId
import sk.galvira.agenda.feeds.FeedRepository
import sk.galvira.agenda.logic.AgendaBuilder
import sk.galvira.agenda.logic.AgendaMath
import sk.galvira.agenda.model.AgendaSnapshot
import sk.galvira.agenda.model.CalendarInfo
import sk.galvira.agenda.model.EventInstance
import sk.galvira.agenda.settings.AgendaSettings

/**
 * One load pass for a widget: query, then build, plus the small decisions the
 * renderer needs around it.
 */
object AgendaLoader {

    /**
     * The calendar-id set a load should query for this widget; falls back to
     * the visible calendars when no selection is stored.
     */
    fun selectedIds(settings: AgendaSettings, calendars: List<CalendarInfo>): Set<Long> =
        settings.selectedCalendarIds ?: calendars.filter { it.visible }.map { it.id }.toSet()

    /**
     * nowMillis and zone default to the device clock and zone, and passing them in fixes which day
     * counts as today; extraDays is handed on to build unchanged.
     */
    fun load(
        context: Context,
        settings: AgendaSettings,
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        extraDays: Set<LocalDate> = emptySet(),
    ): LoadResult {
        val repo = CalendarRepository(context)
        val subscribedFeeds = FeedRepository.enabledFeeds(context)
        val calendarAccess = repo.hasPermission()
        // Without calendar access the load still continues as long as at least one feed is
        // enabled.
        if (!calendarAccess && subscribedFeeds.isEmpty()) return LoadResult.NoPermission
        // A stored selection is used as it is, even when it is empty; without access no calendar
        // ids are queried, so only feeds contribute.
        val ids = if (calendarAccess) selectedIds(settings, repo.loadCalendars()) else emptySet()
        // An explicitly stored empty selection also lands here, unless a feed is enabled.
        if (ids.isEmpty() && subscribedFeeds.isEmpty()) return LoadResult.NoCalendarsSelected
        val today = AgendaMath.localDate(nowMillis, zone)
        val window = AgendaMath.queryWindow(today, settings.days, zone)
        // Feed instances are appended after the provider rows, which arrive sorted by begin; the
        // combined list is not re-sorted here.
        val instances = repo.loadInstances(ids, window) +
            FeedRepository.instances(context, window, subscribedFeeds)
        return LoadResult.Data(build(instances, settings, nowMillis, zone, extraDays))
    }

    fun build(
        instances: List<EventInstance>,
        settings: AgendaSettings,
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        extraDays: Set<LocalDate> = emptySet(),
    ): AgendaSnapshot =
        AgendaBuilder.build(instances, nowMillis, zone, settings.days, settings.emptyDays, extraDays = extraDays)

    /** The dates covered by the agenda, starting today. */
    fun visibleDates(settings: AgendaSettings, nowMillis: Long, zone: ZoneId): List<LocalDate> {
        val today = AgendaMath.localDate(nowMillis, zone)
        // A days value of 0 or less gives an empty list, and a value of 3 gives today, tomorrow
        // and the day after.
        return (0 until settings.days).map { today.plusDays(it.toLong()) }
    }
}
