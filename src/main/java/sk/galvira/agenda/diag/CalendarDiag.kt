package sk.galvira.agenda.diag

import android.content.Context
import android.content.ContentUris
import android.net.Uri
import android.provider.CalendarContract
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sk.galvira.agenda.data.AgendaLoader
import sk.galvira.agenda.data.CalendarRepository
import sk.galvira.agenda.logic.AgendaMath
import sk.galvira.agenda.settings.SettingsRepository

/**
 * What's going on **in the phone itself**, with no filters: how many
 * events the system Calendar Provider stores per calendar and what the
 * occurrences in the widget range look like.
 *
 * For each calendar it shows:
 *  - `selected` — whether it is ticked in the widget settings
 *  - `visible` — whether it is shown in the calendar app itself
 *  - `synced` — whether the phone downloads its events
 *  - `events` / `inRange` / `shown` — stored in the phone / in the widget
 *    range / not cancelled-declined
 *
 * Selected calendar IDs that the phone no longer knows are listed
 * separately.
 */
object CalendarDiag {

    data class Row(
        val id: Long,
        val name: String,
        val accountType: String,
        val selected: Boolean,
        val visible: Boolean,
        val synced: Boolean,
        val events: Int,
        val inRange: Int,
        val shown: Int,
    )

    private const val NAME_CHARS = 28

    /** The entire report, or an error line. */
    suspend fun report(context: Context): String = withContext(Dispatchers.IO) {
        // Any exception becomes a single report line, so report never throws for a failed query.
        try {
            val app = context.applicationContext
            val repo = CalendarRepository(app)
            // Without permission, a plain line is returned and no provider query is attempted.
            if (!repo.hasPermission()) {
                return@withContext "calendars: no permission to read the calendar"
            }

            val settings = SettingsRepository(app).get()
            val zone = ZoneId.systemDefault()
            val today = AgendaMath.localDate(System.currentTimeMillis(), zone)
            val range = AgendaMath.queryWindow(today, settings.days, zone)

            val calendars = repo.loadCalendars()
            val selectedIds = AgendaLoader.selectedIds(settings, calendars)

            // What the PHONE is stored with — not filtered by anything at all.
            val storedPerCalendar = countByCalendar(
                app,
                CalendarContract.Events.CONTENT_URI,
                "${CalendarContract.Events.DELETED} = 0",
            )
            // The occurrences actually in the range, and of them which are
            // not cancelled or declined.
            val (inRange, shown) = instanceCounts(app, range)

            val rows = ArrayList<Row>()
            val cursor = app.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.ACCOUNT_TYPE,
                    CalendarContract.Calendars.VISIBLE,
                    CalendarContract.Calendars.SYNC_EVENTS,
                ),
                null,
                null,
                CalendarContract.Calendars._ID + " ASC",
            )
            // A null cursor leaves the list empty, so the report still prints with zero calendars.
            cursor?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    rows += Row(
                        id = id,
                        name = c.getString(1).orEmpty(),
                        accountType = c.getString(2).orEmpty(),
                        selected = id in selectedIds,
                        visible = !c.isNull(3) && c.getInt(3) == 1,
                        synced = !c.isNull(4) && c.getInt(4) == 1,
                        events = storedPerCalendar[id] ?: 0,
                        inRange = inRange[id] ?: 0,
                        shown = shown[id] ?: 0,
                    )
                }
            }

            val knownIds = rows.mapTo(HashSet()) { it.id }
            // Selected IDs with no row in the phone's calendar list. If that query returned
            // nothing, every selected ID lands here.
            val missing = selectedIds - knownIds

            format(
                days = settings.days,
                selectionSaved = settings.selectedCalendarIds != null,
                rows = rows,
                missing = missing,
            )
        } catch (e: Exception) {
            "calendars: report failed: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    fun format(
        days: Int,
        selectionSaved: Boolean,
        rows: List<Row>,
        missing: Set<Long>,
    ): String = buildString {
        append("calendars in the phone: ${rows.size}, widget range $days d, ")
        append(if (selectionSaved) "selection saved" else "no selection saved (all visible ones)")
        for (r in rows) {
            // Names are cut to NAME_CHARS characters so each calendar stays on a single line.
            append("\n#${r.id} \"${r.name.take(NAME_CHARS)}\" ${r.accountType} ")
            append(if (r.selected) "sel" else "-")
            append(if (r.visible) " vis" else " hidden")
            append(if (r.synced) " sync" else " nosync")
            append(" events=${r.events} range=${r.inRange} shown=${r.shown}")
        }
        if (missing.isNotEmpty()) {
            append("\nselected but missing in the phone: ${missing.sorted().joinToString { "#$it" }}")
        }
        append("\nsel = ticked in the widget, vis = shown in the calendar app, sync = the phone downloads its events,")
        append("\nevents = stored in the phone, range = occurrences in the widget range, shown = not cancelled or declined")
    }

    /** Map calendar id → number of rows matching `selection` at `uri`. */
    private fun countByCalendar(
        context: Context,
        uri: Uri,
        selection: String,
    ): Map<Long, Int> {
        val out = HashMap<Long, Int>()
        val cursor = context.contentResolver.query(
            uri,
            arrayOf(CalendarContract.Events.CALENDAR_ID),
            selection,
            null,
            null,
        )
        cursor?.use { c ->
            while (c.moveToNext()) out.merge(c.getLong(0), 1, Int::plus)
        }
        return out
    }

    /**
     * Map calendar id → number of occurrences in the range, and the same
     * after cancelled/declined instances are filtered out.
     */
    private fun instanceCounts(
        context: Context,
        range: LongRange,
    ): Pair<Map<Long, Int>, Map<Long, Int>> {
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
            .also {
                ContentUris.appendId(it, range.first)
                // The range is inclusive, so one millisecond is added to pass the Instances URI
                // the first instant after it; for example, a range of 0..999 is sent as begin 0
                // and end 1000.
                ContentUris.appendId(it, range.last + 1)
            }
            .build()

        val inRange = HashMap<Long, Int>()
        val shown = HashMap<Long, Int>()
        val cursor = context.contentResolver.query(
            uri,
            arrayOf(
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.STATUS,
                CalendarContract.Instances.SELF_ATTENDEE_STATUS,
            ),
            null,
            null,
            null,
        )
        cursor?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                // Every returned occurrence is counted here before filtering, so a calendar's
                // `shown` count never exceeds its `inRange` count.
                inRange.merge(id, 1, Int::plus)
                // A null status counts as not cancelled, and a null attendee status as not
                // declined, so such occurrences still count as shown.
                val cancelled = !c.isNull(1) &&
                    c.getInt(1) == CalendarContract.Instances.STATUS_CANCELED
                val declined = !c.isNull(2) &&
                    c.getInt(2) == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED
                if (!cancelled && !declined) shown.merge(id, 1, Int::plus)
            }
        }
        return inRange to shown
    }
}
