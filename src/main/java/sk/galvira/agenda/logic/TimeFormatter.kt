package sk.galvira.agenda.logic

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import sk.galvira.agenda.model.AgendaRow
import sk.galvira.agenda.model.DayPart
import sk.galvira.agenda.settings.Language

/**
 * Renders dates/times for display. Language and 12/24h come from settings, the
 * time zone is injected, and label strings are passed in so this class stays
 * free of `android.content.Context`.
 */
class TimeFormatter(
    language: Language,
    use24h: Boolean,
    private val zone: ZoneId,
    private val labels: AgendaLabels,
) {
    private val locale: Locale = Locale.forLanguageTag(language.tag)

    /**
     * Pattern "a" gives the locale's own AM/PM marker.
     */
    private val timeFmt: DateTimeFormatter =
        DateTimeFormatter.ofPattern(if (use24h) "H:mm" else "h:mm a", locale)

    private val dayFmt: DateTimeFormatter =
        DateTimeFormatter.ofPattern(
            when (language) {
                // This when must cover every Language, so adding a language fails to compile until
                // it gets a pattern here.
                Language.EN -> "EEE, MMM d"
                // Slovak and Czech share the dotted numeric form.
                Language.SK, Language.CS -> "EEE d. M."
            },
            locale,
        )

    /** Time of day in the injected zone ("6:00 AM" / "18:00"). */
    fun time(epochMillis: Long): String =
        timeFmt.format(Instant.ofEpochMilli(epochMillis).atZone(zone))

    /** Time cell label for a row, depending on which part of the event it shows. */
    fun rowTime(row: AgendaRow.Event): String {
        val inst = row.instance
        // All-day instances show the label on every row, whatever part the row is.
        if (inst.allDay) return labels.allDay
        return when (row.part) {
            DayPart.SINGLE -> "${time(inst.begin)} – ${time(inst.end)}"
            DayPart.FIRST -> labels.fromFormat.format(time(inst.begin))
            DayPart.LAST -> labels.untilFormat.format(time(inst.end))
            // A middle day of a timed multi-day event is covered end to end, so it takes the
            // all-day label.
            DayPart.MIDDLE -> labels.allDay
        }
    }

    /** Like `rowTime`, but a timed single-day row puts begin and end on two lines. */
    fun rowTimeStacked(row: AgendaRow.Event): String {
        val inst = row.instance
        // Only timed single-day rows stack; every other case falls back to rowTime.
        if (!inst.allDay && row.part == DayPart.SINGLE) {
            return "${time(inst.begin)}\n${time(inst.end)}"
        }
        return rowTime(row)
    }

    /** Header for a calendar date: "Today" / "Tomorrow" / weekday, date. */
    fun dayHeader(date: LocalDate, today: LocalDate): String {
        // Weekday abbreviations are lowercase in some locales, so the first character is raised.
        val weekday = dayFmt.format(date).replaceFirstChar { it.uppercase(locale) }
        // Matching is by date equality; past dates and dates after tomorrow get the weekday alone.
        return when (date) {
            today -> "${labels.today} · $weekday"
            today.plusDays(1) -> "${labels.tomorrow} · $weekday"
            else -> weekday
        }
    }

}
