/*
 * Stand-in for the phone's system calendar provider (authority com.android.calendar), which is
 * part of the phone and not of Robolectric. It keeps calendars and events in its own SQLite
 * database and answers the queries the app makes (Calendars, Events, Instances/when/<begin>/<end>)
 * from that data, with CalendarContract's column names, passing the caller's projection, selection
 * and sort order through. Events here are single occurrences (no recurrence rules): an event is one
 * instance. Tests and the host start register it with Robolectric.setupContentProvider.
 */
package sk.galvira.agenda.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CalendarContract

class CalendarProviderStub : ContentProvider() {

    private lateinit var db: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(d: SQLiteDatabase) {
                d.execSQL(
                    "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT, " +
                        "account_name TEXT, account_type TEXT, calendar_color INTEGER, visible INTEGER DEFAULT 1, " +
                        "sync_events INTEGER DEFAULT 1)",
                )
                d.execSQL(
                    "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, " +
                        "eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, " +
                        "eventStatus INTEGER, selfAttendeeStatus INTEGER, deleted INTEGER DEFAULT 0)",
                )
            }

            override fun onUpgrade(d: SQLiteDatabase, old: Int, new: Int) = Unit
        }
        return true
    }

    private fun table(uri: Uri): String = when (uri.pathSegments.firstOrNull()) {
        "calendars" -> "Calendars"
        "events" -> "Events"
        else -> throw IllegalArgumentException("unsupported uri $uri")
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor {
        val segments = uri.pathSegments
        if (segments.firstOrNull() != "instances") {
            return db.readableDatabase.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)
        }
        // instances/when/<begin>/<end>: every event overlapping [begin, end), one row each.
        val begin = segments[2].toLong()
        val end = segments[3].toLong()
        val instances = "SELECT e._id AS _id, e._id AS event_id, e.calendar_id AS calendar_id, e.title AS title, " +
            "e.eventLocation AS eventLocation, e.dtstart AS begin, e.dtend AS \"end\", e.allDay AS allDay, " +
            "c.calendar_color AS calendar_color, e.eventStatus AS eventStatus, " +
            "e.selfAttendeeStatus AS selfAttendeeStatus FROM Events e JOIN Calendars c ON c._id = e.calendar_id " +
            "WHERE e.deleted = 0 AND e.dtstart < ? AND e.dtend > ?"
        return db.readableDatabase.query(
            "($instances)", projection, selection,
            arrayOf(end.toString(), begin.toString()) + selectionArgs.orEmpty(), null, null, sortOrder,
        )
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.writableDatabase.insertOrThrow(table(uri), null, values)
        changed()
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        db.writableDatabase.update(table(uri), values, selection, selectionArgs).also { changed() }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        db.writableDatabase.delete(table(uri), selection, selectionArgs).also { changed() }

    override fun getType(uri: Uri): String? = null

    /** Like the real provider, every change notifies observers of the whole authority. */
    private fun changed() {
        context?.contentResolver?.notifyChange(CalendarContract.CONTENT_URI, null)
    }
}
