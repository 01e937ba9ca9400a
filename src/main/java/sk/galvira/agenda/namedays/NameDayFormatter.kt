package sk.galvira.agenda.namedays

import java.time.LocalDate
import sk.galvira.agenda.settings.NameDayCountry

object NameDayFormatter {

    /**
     * Formats loaded [lists] for the requested [countries] over [dates].
     *
     * - Country order is the fixed [NameDayCountry] enum order.
     * - A country whose names are empty for a given date contributes nothing.
     * - A country-code prefix is shown whenever two or more countries are requested.
     * - Dates with no entries are omitted from the result.
     */
    fun format(
        lists: Map<NameDayCountry, NameDayList>,
        countries: Set<NameDayCountry>,
        dates: Iterable<LocalDate>,
    ): Map<LocalDate, List<NameDayEntry>> {
        // Filtering the enum entries rather than iterating the set fixes the output order however
        // the caller built the set.
        val ordered = NameDayCountry.entries.filter { it in countries }
        // Depends on how many countries were requested, not how many have names that day, so a
        // lone match on a date still shows its code.
        val showCode = ordered.size >= 2
        val result = LinkedHashMap<LocalDate, List<NameDayEntry>>()
        for (date in dates) {
            val entries = ordered.mapNotNull { country ->
                val names = lists[country]?.namesFor(date).orEmpty()
                if (names.isEmpty()) {
                    null
                } else {
                    NameDayEntry(
                        countryCode = if (showCode) country.name else null,
                        names = names.joinToString(", "),
                    )
                }
            }
            // The LinkedHashMap keeps dates in the caller's iteration order.
            if (entries.isNotEmpty()) result[date] = entries
        }
        return result
    }
}
