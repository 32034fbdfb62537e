/*
 * Runs CalendarRepository against CalendarStandInProvider, registered under the calendar
 * authority, so every insert and query goes through the content resolver. It checks permission
 * reporting, creation of a local calendar, events made for reminder prompts, and listing with
 * filters and limits. One event is inserted directly as the user's own entry, and each delete is
 * checked against it, so only events the repository created are removed.
 */
package com.example.markdownnotes.reminder

import android.Manifest
import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import androidx.test.core.app.ApplicationProvider
import com.example.markdownnotes.stubs.CalendarStandInProvider
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarExportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun exportsPromptsListsThemAndDeletesOnlyOwnEvents() {
        // Registered before the repository is built, so the repository's queries reach this
        // provider.
        Robolectric.setupContentProvider(CalendarStandInProvider::class.java, CalendarContract.AUTHORITY)
        val repo = CalendarRepository(app)
        // Reports false until READ_CALENDAR and WRITE_CALENDAR are granted on the next line.
        assertFalse(repo.hasPermission())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        assertTrue(repo.hasPermission())

        // No calendar yet: a local one is made, and an unknown id finds none.
        val calendar = repo.calendarForWrite(null)!!
        assertEquals(listOf(calendar), repo.writableCalendars())
        assertEquals(null, repo.calendarForWrite(calendar.id + 1))

        val now = System.currentTimeMillis()
        // Inserted straight through the resolver, one to two hours from now, with a description
        // lacking the repository's prefix, so it counts as a foreign event.
        val foreign = app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, calendar.id)
            put(Events.TITLE, "dentist")
            put(Events.DESCRIPTION, "user's own")
            put(Events.DTSTART, now + 3_600_000L)
            put(Events.DTEND, now + 7_200_000L)
        })!!.let { ContentUris.parseId(it) }

        val daily = ReminderTemplate(category = "喝水", times = listOf("08:00", "20:00"))
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dates = ReminderTemplate(
            category = "会议", repeat = ReminderRepeat.DATES, times = listOf("10:30"),
            dates = listOf(day.format(now + 86_400_000L), day.format(now + 2 * 86_400_000L), "2001-01-01"),
        )
        val water = ReminderPrompt(templateId = daily.id, content = "一杯")
        // A daily template with two times yields one event per time for this prompt.
        assertEquals(2, repo.createForPrompt(calendar.id, daily, water, remind = true))
        val prompts = listOf(ReminderPrompt(templateId = dates.id, content = "周会"), ReminderPrompt(templateId = dates.id, content = "复盘"))
        // The past date gives no event: 2 prompts x 2 dates.
        assertEquals(4, repo.createForPrompts(dates, prompts, calendar.id, remind = false))

        val own = repo.listEvents(calendar.id, 30, 100, onlySpeednote = true)
        assertEquals(6, own.size)
        // Own events are recognised by the description prefix. Each ends after it starts, the list
        // is sorted by start, and titles join category and content with a middle dot.
        assertTrue(own.all { it.description.startsWith("速记待做：") && it.end > it.start })
        assertEquals(own.sortedBy { it.start }, own)
        assertEquals(2, own.count { it.title == "喝水·一杯" })
        // With the second argument at 1, the foreign event one hour ahead is still listed, with
        // its start unchanged.
        assertEquals(listOf(now + 3_600_000L), repo.listEvents(calendar.id, 1, 100, false).filter { it.id == foreign }.map { it.start })
        // The third argument caps how many events come back.
        assertEquals(3, repo.listEvents(calendar.id, 30, 3, false).size)

        // The foreign event is refused. An own event is deleted once, and a second delete of the
        // same id reports false.
        assertFalse(repo.deleteSpeednoteEvent(foreign))
        assertTrue(repo.deleteSpeednoteEvent(own.first().id))
        assertFalse(repo.deleteSpeednoteEvent(own.first().id))
        // The bulk delete returns how many events it removed: the six own events minus the one
        // already gone. Only the foreign event is left.
        assertEquals(5, repo.deleteAllSpeednoteEvents(calendar.id))
        assertEquals(listOf(foreign), repo.listEvents(calendar.id, 30, 100, false).map { it.id })
    }
}
