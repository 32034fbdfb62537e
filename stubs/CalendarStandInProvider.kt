/*
 * STAND-IN (test scope, stubs/): a small working replacement for the system calendar provider,
 * which Robolectric doesn't have. It serves CalendarContract's Calendars, Events and their
 * Reminders at content://com.android.calendar/{calendars,events,reminders}[/id], keeps the rows in
 * an in-memory SQLite database, and hands selections, arguments and sort orders to SQLite as
 * given. Deleting an event removes its reminders. Unlike the real provider it lets any caller add
 * calendars and deletes rows at once instead of marking them deleted for a sync. Tests register it
 * with Robolectric.setupContentProvider(CalendarStandInProvider::class.java, CalendarContract.AUTHORITY).
 */
package com.example.markdownnotes.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders

class CalendarStandInProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE calendars (${Calendars._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Calendars.ACCOUNT_NAME} TEXT, " +
                "${Calendars.ACCOUNT_TYPE} TEXT, ${Calendars.NAME} TEXT, ${Calendars.CALENDAR_DISPLAY_NAME} TEXT, " +
                "${Calendars.CALENDAR_COLOR} INTEGER, ${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER DEFAULT 0, " +
                "${Calendars.OWNER_ACCOUNT} TEXT, ${Calendars.VISIBLE} INTEGER DEFAULT 1, ${Calendars.SYNC_EVENTS} INTEGER DEFAULT 0, " +
                "${Calendars.CALENDAR_TIME_ZONE} TEXT)"
        )
        db.execSQL(
            "CREATE TABLE events (${Events._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Events.CALENDAR_ID} INTEGER NOT NULL, " +
                "${Events.TITLE} TEXT, ${Events.DESCRIPTION} TEXT, ${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, " +
                "${Events.DURATION} TEXT, ${Events.RRULE} TEXT, ${Events.EVENT_TIMEZONE} TEXT, " +
                "${Events.HAS_ALARM} INTEGER DEFAULT 0, ${Events.DELETED} INTEGER DEFAULT 0)"
        )
        db.execSQL(
            "CREATE TABLE reminders (${Reminders._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Reminders.EVENT_ID} INTEGER NOT NULL, " +
                "${Reminders.MINUTES} INTEGER, ${Reminders.METHOD} INTEGER)"
        )
        db.execSQL("CREATE TRIGGER events_cleanup DELETE ON events BEGIN DELETE FROM reminders WHERE ${Reminders.EVENT_ID} = old._id; END")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (where, args) = target(uri, selection, selectionArgs)
        return db.query(table(uri), projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = db.insertOrThrow(table(uri), null, values)
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = target(uri, selection, selectionArgs)
        return db.update(table(uri), values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = target(uri, selection, selectionArgs)
        return db.delete(table(uri), where, args)
    }

    override fun getType(uri: Uri): String? = null

    private fun table(uri: Uri): String = when (uri.pathSegments.firstOrNull()) {
        "calendars" -> "calendars"
        "events" -> "events"
        "reminders" -> "reminders"
        else -> throw IllegalArgumentException("Unknown calendar uri: $uri")
    }

    /** A row id at the end of the uri narrows the selection to that row. */
    private fun target(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.pathSegments.getOrNull(1) ?: return selection to selectionArgs
        val where = if (selection.isNullOrBlank()) "_id = ?" else "($selection) AND _id = ?"
        return where to ((selectionArgs ?: emptyArray()) + id)
    }
}
