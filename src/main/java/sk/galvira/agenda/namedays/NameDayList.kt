package sk.galvira.agenda.namedays

import java.time.LocalDate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** One country's bundled name-day table: "MM-DD" -> ordered first names. */
data class NameDayList(
    val country: String,
    val version: String,
    val source: String,
    val license: String,
    val days: Map<String, List<String>>,
) {
    /**
     * Names for [date], keyed by month-day. Feb 28 on a non-leap year also folds in the
     * Feb 29 list; Feb 29 itself just shows its own entry.
     */
    fun namesFor(date: LocalDate): List<String> {
        var names = days[key(date.monthValue, date.dayOfMonth)].orEmpty()
        // Non-leap years have no Feb 29, so its names follow Feb 28's own names on that day.
        if (date.monthValue == 2 && date.dayOfMonth == 28 && !date.isLeapYear) {
            names = names + days[key(2, 29)].orEmpty()
        }
        return names
    }

    fun toJson(): String {
        val obj = JSONObject()
        obj.put("country", country)
        obj.put("version", version)
        obj.put("source", source)
        obj.put("license", license)
        obj.put("days", JSONObject().apply {
            // Zero-padded keys sort by date as plain strings, so "01-01" comes first and "12-31"
            // last.
            days.toSortedMap().forEach { (k, names) -> put(k, JSONArray(names)) }
        })
        return obj.toString()
    }

    companion object {
        // All 366 month-days, including Feb 29.
        val ALL_KEYS: List<String> = (1..12).flatMap { m ->
            val len = LocalDate.of(2024, m, 1).lengthOfMonth()
            (1..len).map { d -> key(m, d) }
        }

        /**
         * Padding and ASCII digits, whatever the device locale, keep keys matching the parse
         * pattern, e.g. key(2, 9) = "02-09".
         */
        fun key(month: Int, day: Int): String = "%02d-%02d".format(Locale.ROOT, month, day)

        /** Parses and validates a list; returns null if the JSON is malformed or too sparse. */
        fun parse(json: String): NameDayList? {
            val obj = runCatching { JSONObject(json) }.getOrNull() ?: return null
            val daysObj = obj.optJSONObject("days") ?: return null
            val days = LinkedHashMap<String, List<String>>()
            for (k in daysObj.keys()) {
                // Only the digit shape is checked, so an out-of-range key like "13-45" is still
                // kept.
                if (!k.matches(Regex("\\d{2}-\\d{2}"))) continue
                val arr = daysObj.optJSONArray(k) ?: continue
                // Blank names are dropped and duplicates removed, keeping the first. A day left
                // empty still counts toward the 300-day minimum.
                days[k] = buildList {
                    for (i in 0 until arr.length()) {
                        val name = arr.optString(i).trim()
                        if (name.isNotEmpty()) add(name)
                    }
                }.distinct()
            }
            // Reject lists with fewer than 300 valid days.
            if (days.size < 300) return null
            // Missing metadata fields become empty strings rather than failing the parse.
            return NameDayList(
                country = obj.optString("country"),
                version = obj.optString("version"),
                source = obj.optString("source"),
                license = obj.optString("license"),
                days = days,
            )
        }
    }
}
