package sk.galvira.agenda.feeds

import java.io.IOException
import java.io.StringReader
import java.util.TimeZone
import net.fortuna.ical4j.data.CalendarBuilder
import net.fortuna.ical4j.data.ParserException
import net.fortuna.ical4j.model.Component
import net.fortuna.ical4j.model.DateTime
import net.fortuna.ical4j.model.Period
import net.fortuna.ical4j.model.Property
import net.fortuna.ical4j.model.component.VEvent
import net.fortuna.ical4j.model.property.Status
import net.fortuna.ical4j.util.CompatibilityHints

/**
 * Parser for `.ics` calendar payloads built on `ical4j`, with relaxed unfolding, parsing and
 * validation plus Outlook compatibility enabled so that malformed real-world feeds still load.
 *
 * - Recurring events are expanded by ical4j into concrete occurrences bounded to the caller's
 *   `[fromMs, toMs]` window.
 * - Cancelled events are skipped.
 * - RECURRENCE-ID overrides are matched back to the base event's expansion by an exact instant
 *   (timed) or calendar-day number (all-day); matching base instances are dropped.
 * - At most [MAX_OCCURRENCES] occurrences are produced per parse; anything beyond is dropped.
 */
object IcsParser {

    const val MAX_OCCURRENCES = 2_000
    private const val DAY_MS = 24L * 60 * 60 * 1000
    private const val OUTLOOK_ALL_DAY = "X-MICROSOFT-CDO-ALLDAYEVENT"
    private val RAW_PROPERTIES = listOf(
        Property.DTSTART, Property.DTEND, Property.DURATION, Property.RRULE,
        Property.RECURRENCE_ID, OUTLOOK_ALL_DAY,
    )

    init {
        // Disable online timezone updates and keep the timezone cache in memory.
        System.setProperty("net.fortuna.ical4j.timezone.update.enabled", "false")
        System.setProperty(
            "net.fortuna.ical4j.timezone.cache.impl",
            "net.fortuna.ical4j.util.MapTimeZoneCache",
        )
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_UNFOLDING, true)
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING, true)
        CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_VALIDATION, true)
        // Tolerate Outlook-style formatting quirks.
        CompatibilityHints.setHintEnabled("ical4j.compatibility.outlook", true)
    }

    fun looksLikeIcs(text: String) = text.trimStart().startsWith("BEGIN:VCALENDAR", ignoreCase = true)

    @Throws(IOException::class, ParserException::class)
    fun parse(text: String, fromMs: Long, toMs: Long): ParsedCalendar = synchronized(this) {
        val calendar = CalendarBuilder().build(StringReader(text.trimStart()))
        val name = calendar.getProperty<Property>("X-WR-CALNAME")?.value?.trim()?.takeIf { it.isNotEmpty() }
        val events = calendar.getComponents<VEvent>(Component.VEVENT)
        val window = Period(DateTime(fromMs), DateTime(toMs))
        val overridesByUid = events.filter { it.recurrenceId != null && it.uid != null }
            .groupBy({ it.uid.value }, { recurrenceKey(it) })
        val result = ArrayList<FeedOccurrence>()
        for (event in events) {
            if (result.size >= MAX_OCCURRENCES) break
            val start = event.startDate ?: continue
            val uid = event.uid?.value ?: (start.value + "-" + (event.summary?.value ?: ""))
            if (isCancelled(event)) continue
            val dateValue = start.date !is DateTime
            val microsoftAllDay = event.getProperty<Property>(OUTLOOK_ALL_DAY)?.value.equals("TRUE", ignoreCase = true)
            // Base events skip the instances replaced by a RECURRENCE-ID override with the same UID;
            // override events themselves skip nothing.
            val overrideKeys = if (event.recurrenceId == null) {
                overridesByUid[uid].orEmpty().toHashSet()
            } else {
                emptySet()
            }
            val periods = runCatching { event.calculateRecurrenceSet(window) }.getOrNull() ?: continue
            for (period in periods) {
                var begin = period.start.time
                val override = event.recurrenceId != null
                if (!override && key(begin, dateValue) in overrideKeys) continue
                var end = period.end.time
                var allDay = dateValue
                if (!dateValue) {
                    // Wall-clock times in the start's own zone; UTC times get no offset.
                    val beginLocal = begin + zoneOffset(start.date, begin)
                    val endLocal = end + zoneOffset(start.date, end)
                    val beginsAtLocalMidnight = Math.floorMod(beginLocal, DAY_MS) == 0L
                    val endsAtLocalMidnight = Math.floorMod(endLocal, DAY_MS) == 0L
                    // A non-empty span from local midnight to local midnight.
                    val spansWholeLocalDays = !microsoftAllDay && endLocal > beginLocal &&
                        beginsAtLocalMidnight && endsAtLocalMidnight
                    if (microsoftAllDay || spansWholeLocalDays) {
                        // Re-anchor to UTC midnight, rounding to the nearest whole day.
                        allDay = true
                        val days = kotlin.math.max(1L, Math.floorDiv((endLocal - beginLocal) + DAY_MS / 2, DAY_MS))
                        begin = Math.floorDiv(beginLocal + DAY_MS / 2, DAY_MS) * DAY_MS
                        end = begin + days * DAY_MS
                    } else if (end > begin && Math.floorMod(begin, DAY_MS) == 0L && Math.floorMod(end, DAY_MS) == 0L) {
                        // UTC midnight to UTC midnight is already in the all-day form.
                        allDay = true
                    }
                }
                if (allDay && end <= begin) end = begin + DAY_MS
                if (end < begin) end = begin
                val title = event.summary?.value?.trim().orEmpty()
                val raw = RAW_PROPERTIES.mapNotNull { event.getProperty<Property>(it)?.toString()?.trim() }.joinToString("\n")
                result += FeedOccurrence(
                    uid = uid,
                    title = title,
                    location = event.location?.value?.trim()?.takeIf { it.isNotEmpty() },
                    description = event.description?.value?.trim()?.takeIf { it.isNotEmpty() },
                    url = event.url?.value?.trim()?.takeIf { it.isNotEmpty() },
                    begin = begin,
                    end = end,
                    allDay = allDay,
                    raw = raw,
                )
                if (result.size >= MAX_OCCURRENCES) break
            }
        }
        result.sortWith(compareBy({ it.begin }, { it.end }, { it.title }))
        ParsedCalendar(name, result)
    }

    private fun isCancelled(e: VEvent) =
        e.status?.value?.equals(Status.VEVENT_CANCELLED.value, ignoreCase = true) == true

    private fun recurrenceKey(e: VEvent) = e.recurrenceId.date.let {
        key(it.time, it !is DateTime)
    }

    private fun key(millis: Long, dateValue: Boolean): String =
        if (dateValue) Math.floorDiv(millis, DAY_MS).toString() else millis.toString()

    private fun zoneOffset(startValue: net.fortuna.ical4j.model.Date, millis: Long): Int {
        val date = startValue as? DateTime ?: return 0
        if (date.isUtc) return 0
        val zone = date.timeZone ?: TimeZone.getDefault()
        return zone.getOffset(millis)
    }
}
