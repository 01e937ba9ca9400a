/*
 * Builds the full time text for an event detail card from begin and end epoch millis. All-day
 * events read their dates in UTC and treat the end as exclusive, giving either one dated line with
 * the all-day label or a span from a short date to a full date. Timed events are shown in the
 * given zone as a single time, a same-day time range, or a range across two dates, and the first
 * letter is capitalized in the chosen locale.
 */
package sk.galvira.agenda.logic

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import sk.galvira.agenda.settings.Language

/** Full, unabridged time text for the event detail card. The zone is
 *  injected; the locale follows the given language. */
object DetailFormat {

    fun whenText(
        begin: Long,
        end: Long,
        allDay: Boolean,
        language: Language,
        use24h: Boolean,
        zone: ZoneId,
        allDayLabel: String,
    ): String {
        val locale = Locale.forLanguageTag(language.tag)
        val day = DateTimeFormatter.ofPattern(
            if (language == Language.EN) "EEE, MMM d, yyyy" else "EEE d. M. yyyy", locale,
        )
        val shortDay = DateTimeFormatter.ofPattern(
            if (language == Language.EN) "EEE, MMM d" else "EEE d. M.", locale,
        )
        val time = DateTimeFormatter.ofPattern(if (use24h) "H:mm" else "h:mm a", locale)

        if (allDay) {
            val first = utcDate(begin)
            // The end is exclusive, so a one-day event from one UTC midnight to the next gives a
            // last date equal to first; an end at or before begin is clamped to first.
            val last = utcDate(end).minusDays(1).let { if (it < first) first else it }
            return if (first == last) {
                "${capitalizeFirst(locale, day.format(first))} · $allDayLabel"
            } else {
                "${capitalizeFirst(locale, shortDay.format(first))} – ${day.format(last)}"
            }
        }

        val b = Instant.ofEpochMilli(begin).atZone(zone)
        val e = Instant.ofEpochMilli(maxOf(end, begin)).atZone(zone)
        return when {
            // A zero or negative duration shows only the start time, never a range.
            end <= begin -> "${capitalizeFirst(locale, day.format(b))}, ${time.format(b)}"
            b.toLocalDate() == e.toLocalDate() ->
                "${capitalizeFirst(locale, day.format(b))}, ${time.format(b)} – ${time.format(e)}"
            else -> "${capitalizeFirst(locale, shortDay.format(b))} ${time.format(b)} – " +
                    "${day.format(e)} ${time.format(e)}"
        }
    }

    private fun capitalizeFirst(locale: Locale, s: String): String =
        if (s.isNotEmpty()) s[0].uppercase(locale) + s.substring(1) else s

    /** Calendar date encoded in an epoch-millis value, in UTC (all-day rules). */
    private fun utcDate(ms: Long): LocalDate =
        Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
}
