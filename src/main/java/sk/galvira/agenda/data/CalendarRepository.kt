/*
 * Queries the calendar provider for the calendar list and for events already expanded into single
 * instances, mapping each cursor row into CalendarInfo or EventInstance. Both queries check
 * READ_CALENDAR first and also catch SecurityException, because access can be revoked between the
 * check and the query. Colours are forced opaque and fall back to DEFAULT_COLOR when the provider
 * has none, and text columns become non-null strings.
 */
package sk.galvira.agenda.data

import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import sk.galvira.agenda.model.CalendarInfo
import sk.galvira.agenda.model.EventInstance

/**
 * Reads calendars and expanded event instances from the calendar provider.
 * Requires READ_CALENDAR; every query returns an empty list when access is
 * missing or revoked.
 */
class CalendarRepository(private val context: Context) {

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED

    fun loadCalendars(): List<CalendarInfo> {
        if (!hasPermission()) return emptyList()
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.VISIBLE,
        )
        val result = mutableListOf<CalendarInfo>()
        try {
            context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                projection,
                null,
                null,
                "${CalendarContract.Calendars.ACCOUNT_NAME} ASC, " +
                    "${CalendarContract.Calendars.CALENDAR_DISPLAY_NAME} COLLATE NOCASE ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    // Columns are read by their position in the projection above, so reordering it
                    // means changing these indexes. OR-ing in 0xFF000000 sets full alpha, so a
                    // stored 0x1E88E5 becomes 0xFF1E88E5. A null VISIBLE counts as hidden.
                    result += CalendarInfo(
                        id = c.getLong(0),
                        displayName = c.getString(1).orEmpty(),
                        accountName = c.getString(2).orEmpty(),
                        accountType = c.getString(3).orEmpty(),
                        color = if (c.isNull(4)) DEFAULT_COLOR else c.getInt(4) or 0xFF000000.toInt(),
                        visible = !c.isNull(5) && c.getInt(5) == 1,
                    )
                }
            }
        } catch (e: SecurityException) {
            // Rows read before the exception are discarded, so the caller sees no calendars at
            // all.
            return emptyList()
        }
        return result
    }

    /**
     * Expands recurring events across [window] (epoch millis, inclusive).
     * Cancelled entries and declined attendances are dropped.
     */
    fun loadInstances(
        calendarIds: Set<Long>,
        window: LongRange,
        limit: Int = QUERY_LIMIT,
    ): List<EventInstance> {
        // An empty id set returns before any query is built, which also keeps the IN clause below
        // from being empty.
        if (!hasPermission() || calendarIds.isEmpty()) return emptyList()

        val builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        // The Instances URI carries the range as two path segments, begin then end, and adding one
        // to the end makes it exclusive, so an inclusive window of 0..999 queries 0 to 1000.
        ContentUris.appendId(builder, window.first)
        ContentUris.appendId(builder, window.last + 1)
        val uri = builder.build()
        val projection = arrayOf(
            CalendarContract.Instances._ID,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.CALENDAR_COLOR,
            CalendarContract.Instances.STATUS,
            CalendarContract.Instances.SELF_ATTENDEE_STATUS,
        )
        // The Long ids are joined straight into the SQL text, so {3, 7} yields the clause
        // calendar_id IN (3,7).
        val idList = calendarIds.joinToString(",")
        val selection = buildString {
            append(CalendarContract.Instances.CALENDAR_ID).append(" IN (").append(idList).append(")")
            // IFNULL treats a missing value as 0, so rows with no status or attendee status pass
            // both checks instead of being dropped by a NULL comparison.
            append(" AND IFNULL(").append(CalendarContract.Instances.STATUS)
                .append(", 0) != ").append(CalendarContract.Events.STATUS_CANCELED)
            append(" AND IFNULL(").append(CalendarContract.Instances.SELF_ATTENDEE_STATUS)
                .append(", 0) != ").append(CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED)
        }
        val result = mutableListOf<EventInstance>()
        try {
            // Rows arrive ordered by begin and reading stops at limit rows, so when the cap is
            // reached it is the latest instances in the window that are left out.
            context.contentResolver.query(
                uri,
                projection,
                selection,
                null,
                "${CalendarContract.Instances.BEGIN} ASC",
            )?.use { c ->
                while (c.moveToNext() && result.size < limit) {
                    // eventId and instanceId come from columns 1 and 0, the reverse of their
                    // projection order; titles are trimmed, and a blank location becomes null.
                    result += EventInstance(
                        eventId = c.getLong(1),
                        instanceId = c.getLong(0),
                        calendarId = c.getLong(2),
                        title = c.getString(3)?.trim().orEmpty(),
                        location = c.getString(4)?.trim()?.takeIf { it.isNotEmpty() },
                        begin = c.getLong(5),
                        end = c.getLong(6),
                        allDay = c.getInt(7) == 1,
                        calendarColor = if (c.isNull(8)) DEFAULT_COLOR else c.getInt(8) or 0xFF000000.toInt(),
                    )
                }
            }
        } catch (e: SecurityException) {
            return emptyList()
        }
        return result
    }

    companion object {
        /**
         * This is the opaque fallback colour used for any calendar or instance row that has no
         * colour.
         */
        const val DEFAULT_COLOR: Int = 0xFF1E88E5.toInt()

        /** Default cap on the number of loaded instances. */
        const val QUERY_LIMIT = 600
    }
}
