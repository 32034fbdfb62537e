/*
 * Launches MainActivity once in Robolectric and checks what the first start does. Before launch it
 * stores a theme choice and a reminder template with one prompt. After launch it waits for the
 * note seeding, then checks the home pane, the welcome note and one background pixel. After the
 * scenario closes it checks that the reminder notification channels exist and that an alarm was
 * scheduled. NATIVE graphics mode makes the drawn bitmap hold real pixels.
 */
package com.example.markdownnotes

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.reminder.ReminderPrompt
import com.example.markdownnotes.reminder.ReminderStore
import com.example.markdownnotes.reminder.ReminderTemplate
import com.example.markdownnotes.reminder.nextTriggerMillis
import com.example.markdownnotes.ui.theme.ThemeMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun startShowsHomePaneSeedsNotesAppliesThemeAndRestoresReminders() {
        // The theme is stored as an enum ordinal, so reordering ThemeMode changes which scheme
        // this value selects. commit() writes synchronously, so the activity sees it when it
        // starts.
        app.getSharedPreferences("markdown_notes_prefs", Context.MODE_PRIVATE).edit()
            .putInt("theme_mode", ThemeMode.EYE_GREEN.ordinal).commit()
        // Two daily times plus a prompt that refers to the template by id give the start-up
        // restore something to schedule.
        val template = ReminderTemplate(category = "喝水", times = listOf("08:00", "20:00"))
        ReminderStore(app).apply {
            saveTemplate(template)
            savePrompt(ReminderPrompt(templateId = template.id, content = "喝一杯水"))
        }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(5_000) { runBlocking { NoteRepository(app).listNotePaths() }.isNotEmpty() }
            compose.onNodeWithText("新建笔记").assertExists()
            // A fresh install has opened nothing yet, so this section must be absent.
            compose.onNodeWithText("最近打开").assertDoesNotExist()
            assertTrue(runBlocking { NoteRepository(app).listNotePaths() }.contains("欢迎使用.md"))

            // The green eye-care scheme from the prefs paints the pane's background.
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // Samples a point 4 px in from the right edge at mid-height and compares it with
                // the eye-care scheme's background colour.
                assertEquals(0xFFE8F5E9.toInt(), bitmap.getPixel(view.width - 4, view.height / 2))
            }
        }

        // The channels and the alarm are checked after the scenario closes, so they must have been
        // set up during start.
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(notifications.getNotificationChannel("reminder_todo_silent"))
        assertNotNull(notifications.getNotificationChannel("reminder_todo_loud"))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        assertNotNull(alarm)
        // Starting the trigger search one minute before the scheduled time must land on that same
        // time. That proves the alarm sits on one of the template's times, whatever the clock
        // says. For example, an alarm at 20:00 is checked from 19:59, and the next of 08:00 and
        // 20:00 is 20:00.
        assertEquals(nextTriggerMillis(template, alarm!!.triggerAtMs - 60_000), alarm.triggerAtMs)
        // Runs whatever is still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
