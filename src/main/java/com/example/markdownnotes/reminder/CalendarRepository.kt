/*
 * Writes reminder prompts into the system calendar through CalendarContract and reads them back.
 * Daily and weekly templates become one repeating event per time of day; dates templates become
 * one event per date and time. Every event the app writes starts its description with
 * DESCRIPTION_PREFIX, which is how its own events are told apart from the user's, and only those
 * are ever deleted. When no calendar is writable, a local calendar is made.
 */
package com.example.markdownnotes.reminder

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import java.util.Locale
import java.util.TimeZone

class CalendarRepository(context: Context) {
    private val context = context.applicationContext
    private val resolver = this.context.contentResolver

    fun hasPermission(): Boolean =
        listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
            .all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun writableCalendars(): List<CalendarInfo> {
        val projection = arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE)
        val list = mutableListOf<CalendarInfo>()
        resolver.query(
            Calendars.CONTENT_URI, projection,
            "${Calendars.CALENDAR_ACCESS_LEVEL} >= ?", arrayOf(Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            "${Calendars._ID} ASC"
        )?.use { c ->
            while (c.moveToNext()) {
                list.add(CalendarInfo(c.getLong(0), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty()))
            }
        }
        return list
    }

    /** Returns the first writable calendar, or a new local one; null when the provider refuses. */
    fun ensureWritableCalendar(): CalendarInfo? {
        writableCalendars().firstOrNull()?.let { return it }
        // Only a sync adapter may add calendars, so the insert names the local account as one.
        val uri = Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT)
            .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        val values = ContentValues().apply {
            put(Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT)
            put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(Calendars.NAME, LOCAL_NAME)
            put(Calendars.CALENDAR_DISPLAY_NAME, LOCAL_NAME)
            put(Calendars.CALENDAR_COLOR, 0xFF6D4C41.toInt())
            put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
            put(Calendars.OWNER_ACCOUNT, LOCAL_ACCOUNT)
            put(Calendars.VISIBLE, 1)
            put(Calendars.SYNC_EVENTS, 1)
            put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
        }
        val id = resolver.insert(uri, values)?.let { ContentUris.parseId(it) } ?: return null
        return writableCalendars().find { it.id == id }
    }

    /** A given id must name a writable calendar; without one the first writable (or a new local) one is used. */
    fun calendarForWrite(id: Long?): CalendarInfo? {
        val calendars = writableCalendars()
        if (id != null) return calendars.find { it.id == id }
        return calendars.firstOrNull() ?: ensureWritableCalendar()
    }

    /**
     * Events of the calendar that start within the next daysAhead days, earliest first, at most
     * limit of them. A repeating event that started earlier is listed under its first start.
     */
    fun listEvents(calendarId: Long, daysAhead: Int, limit: Int, onlySpeednote: Boolean): List<CalendarEventInfo> {
        val now = System.currentTimeMillis()
        val until = now + daysAhead * DAY_MILLIS
        var selection = "${Events.CALENDAR_ID} = ? AND ${Events.DELETED} = 0 AND ${Events.DTSTART} <= ? AND " +
            "(${Events.DTSTART} >= ? OR ${Events.RRULE} IS NOT NULL)"
        val args = mutableListOf(calendarId.toString(), until.toString(), now.toString())
        if (onlySpeednote) {
            selection += " AND ${Events.DESCRIPTION} LIKE ?"
            args.add("$DESCRIPTION_PREFIX%")
        }
        val projection = arrayOf(Events._ID, Events.CALENDAR_ID, Events.TITLE, Events.DESCRIPTION, Events.DTSTART, Events.DTEND)
        val events = mutableListOf<CalendarEventInfo>()
        resolver.query(Events.CONTENT_URI, projection, selection, args.toTypedArray(), "${Events.DTSTART} ASC")?.use { c ->
            while (events.size < limit && c.moveToNext()) {
                val start = c.getLong(4)
                // Repeating events have a duration instead of an end.
                val end = if (c.isNull(5)) start + EVENT_MINUTES * 60_000L else c.getLong(5)
                events.add(CalendarEventInfo(c.getLong(0), c.getLong(1), c.getString(2).orEmpty(), c.getString(3).orEmpty(), start, end))
            }
        }
        return events
    }

    /** Deletes one event, but only one that this app wrote. */
    fun deleteSpeednoteEvent(id: Long): Boolean {
        val uri = ContentUris.withAppendedId(Events.CONTENT_URI, id)
        val description = resolver.query(uri, arrayOf(Events.DESCRIPTION), null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }
        if (description?.startsWith(DESCRIPTION_PREFIX) != true) return false
        return resolver.delete(uri, null, null) > 0
    }

    fun deleteAllSpeednoteEvents(calendarId: Long): Int =
        resolver.delete(
            Events.CONTENT_URI,
            "${Events.CALENDAR_ID} = ? AND ${Events.DELETED} = 0 AND ${Events.DESCRIPTION} LIKE ?",
            arrayOf(calendarId.toString(), "$DESCRIPTION_PREFIX%")
        )

    fun createForPrompts(template: ReminderTemplate, prompts: List<ReminderPrompt>, calendarId: Long, remind: Boolean): Int =
        prompts.sumOf { createForPrompt(calendarId, template, it, remind) }

    /**
     * Writes the prompt's events and returns how many were written. Each event starts at the
     * prompt's next trigger for one time of day (and one date); times already past are left out.
     */
    fun createForPrompt(calendarId: Long, template: ReminderTemplate, prompt: ReminderPrompt, remind: Boolean): Int {
        val rrule = when (template.repeat) {
            ReminderRepeat.DAILY -> "FREQ=DAILY"
            ReminderRepeat.WEEKLY -> "FREQ=WEEKLY;BYDAY=" + template.weekDays.sorted().joinToString(",") { RRULE_DAYS[it - 1] }
            ReminderRepeat.DATES -> null
        }
        val dates = if (rrule == null) template.dates.map { listOf(it) } else listOf(template.dates)
        var count = 0
        for (clock in clockTimes(template)) {
            for (dateList in dates) {
                val single = template.copy(mode = ReminderMode.TIMES, times = listOf(clock), dates = dateList)
                val start = nextTriggerMillis(single) ?: continue
                if (insertEvent(calendarId, template, prompt, start, rrule, remind)) count++
            }
        }
        return count
    }

    private fun insertEvent(calendarId: Long, template: ReminderTemplate, prompt: ReminderPrompt, start: Long, rrule: String?, remind: Boolean): Boolean {
        val values = ContentValues().apply {
            put(Events.CALENDAR_ID, calendarId)
            put(Events.TITLE, "${template.category}·${prompt.content}")
            put(Events.DESCRIPTION, DESCRIPTION_PREFIX + template.scheduleDescription())
            put(Events.DTSTART, start)
            put(Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            if (rrule == null) {
                put(Events.DTEND, start + EVENT_MINUTES * 60_000L)
            } else {
                put(Events.RRULE, rrule)
                put(Events.DURATION, "PT${EVENT_MINUTES}M")
            }
            put(Events.HAS_ALARM, if (remind) 1 else 0)
        }
        val eventId = resolver.insert(Events.CONTENT_URI, values)?.let { ContentUris.parseId(it) } ?: return false
        if (remind) {
            resolver.insert(Reminders.CONTENT_URI, ContentValues().apply {
                put(Reminders.EVENT_ID, eventId)
                put(Reminders.MINUTES, 0)
                put(Reminders.METHOD, Reminders.METHOD_ALERT)
            })
        }
        return true
    }

    companion object {
        /** The description prefix of every event the app writes. */
        const val DESCRIPTION_PREFIX = "速记待做："
        private const val LOCAL_ACCOUNT = "local"
        private const val LOCAL_NAME = "待做提醒"
        private const val EVENT_MINUTES = 30
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
        // Indexed by Calendar.DAY_OF_WEEK - 1, Sunday first.
        private val RRULE_DAYS = listOf("SU", "MO", "TU", "WE", "TH", "FR", "SA")
    }
}

/**
 * The times of day ("HH:mm") at which a template fires: its times, or in interval mode every
 * interval from the start time until the end of the day, as nextTriggerMillis counts them.
 */
internal fun clockTimes(template: ReminderTemplate): List<String> {
    if (template.mode == ReminderMode.TIMES) return parseTimes(template.times.joinToString(","))
    val start = parseTimes(template.startTime).firstOrNull() ?: "09:00"
    val first = start.substring(0, 2).toInt() * 60 + start.substring(3).toInt()
    val step = template.intervalValue.coerceAtLeast(1) * template.intervalUnit.minutes
    return (first until 24 * 60 step step).map { String.format(Locale.US, "%02d:%02d", it / 60, it % 60) }
}
