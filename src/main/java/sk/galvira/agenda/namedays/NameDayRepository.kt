package sk.galvira.agenda.namedays

import android.content.Context
import java.io.File
import java.time.LocalDate
import sk.galvira.agenda.settings.NameDayCountry

/**
 * Loads each country's name list from the bundled asset (assets/namedays/<code>.json) once and
 * caches it in memory. Any legacy downloaded lists are removed whenever a list is first loaded.
 * Thread-safe.
 */
class NameDayRepository(context: Context) {

    private val app = context.applicationContext

    /** The bundled list for [country], parsed and cached. */
    fun current(country: NameDayCountry): NameDayList {
        // The lock is the shared companion cache, so concurrent callers from any instance parse
        // each country only once.
        return synchronized(cache) {
            cache[country]?.let { return it }
            // This runs on every cache miss while the lock is held, so it happens at most once per
            // country per process.
            removeLegacyDownloads()
            val json = app.assets.open("namedays/${country.code}.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            val parsed = NameDayList.parse(json)
                ?: error("Bundled name-day list for ${country.code} is invalid")
            parsed.also { cache[country] = it }
        }
    }

    /** Name-day entries for [countries] across [dates] (see NameDayFormatter for the rules). */
    fun namesFor(
        countries: Set<NameDayCountry>,
        dates: Iterable<LocalDate>,
    ): Map<LocalDate, List<NameDayEntry>> {
        // Every requested country is loaded first, so a bad asset throws before any formatting.
        val lists = countries.associateWith { current(it) }
        return NameDayFormatter.format(lists, countries, dates)
    }

    // Cleanup of the legacy downloaded lists.
    private fun removeLegacyDownloads() {
        val dir = File(app.filesDir, "namedays")
        if (dir.exists()) {
            dir.deleteRecursively()
        }
    }

    companion object {
        private val cache = HashMap<NameDayCountry, NameDayList>()
    }
}
