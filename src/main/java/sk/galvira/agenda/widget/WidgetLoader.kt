package sk.galvira.agenda.widget

import android.content.Context
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sk.galvira.agenda.data.AgendaLoader
import sk.galvira.agenda.data.LoadResult
import sk.galvira.agenda.locale.Locales
import sk.galvira.agenda.namedays.NameDayRepository
import sk.galvira.agenda.settings.SettingsRepository

/**
 * Loads the data a widget needs: settings (with the effective language),
 * an optional name-day overlay, and the loaded agenda snapshot, and builds
 * the widget model from them.
 */
object WidgetLoader {

    /**
     * Runs entirely on Dispatchers.IO, so callers may invoke it from the main thread.
     */
    suspend fun load(context: Context): WidgetModel = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val snapshot = SettingsRepository(app).getWithLanguage()
        // The instant and zone are read once and shared by the name-day dates, the agenda load and
        // the model, so all three agree on "today" even when midnight passes mid-load.
        val nowMillis = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()

        // Name days are an optional overlay: any failure while loading them
        // falls back to no name days.
        val nameDays = if (snapshot.nameDaysEnabled) {
            runCatching {
                NameDayRepository(app).namesFor(
                    snapshot.nameDaysCountries,
                    AgendaLoader.visibleDates(snapshot, nowMillis, zone),
                )
            }.getOrDefault(emptyMap())
        } else {
            emptyMap()
        }

        // When data was loaded, re-arm the alarm for the snapshot's next boundary.
        val result = AgendaLoader.load(app, snapshot, nowMillis, zone, nameDays.keys)
        // NoPermission and NoCalendarsSelected leave the alarm as it was.
        if (result is LoadResult.Data) {
            AlarmScheduler.schedule(app, result.snapshot.nextBoundary)
        }
        WidgetModelBuilder.build(
            context = Locales.localized(app, snapshot.language),
            settings = snapshot,
            result = result,
            nowMillis = nowMillis,
            zone = zone,
            nameDays = nameDays,
        )
    }
}
