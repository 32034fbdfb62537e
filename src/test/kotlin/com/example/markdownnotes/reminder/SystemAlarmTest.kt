/*
 * Checks SystemAlarmHelper, which passes reminder times to a clock app through
 * AlarmClock.ACTION_SET_ALARM intents. With activity checking on, a start succeeds only when an
 * installed activity matches the intent. So the test first expects failure and then registers a
 * clock activity. create opens the clock's screen for the next trigger. createBatch sends one
 * intent per time slot that skips the clock's UI and returns how many it sent. The started intents
 * are read back oldest first.
 */
package com.example.markdownnotes.reminder

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.AlarmClock
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemAlarmTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val shadowApp = shadowOf(app)

    // The shadow hands the newest activity first.
    private fun started(): List<Intent> = generateSequence { shadowApp.nextStartedActivity }.toList().reversed()

    @Test
    fun fillsInTheClockAppForOnePromptOrAll() {
        val template = ReminderTemplate(category = "吃药", times = listOf("08:15", "21:40"))
        val prompt = ReminderPrompt(templateId = template.id, content = "维生素")
        // Makes startActivity fail when no installed activity resolves the intent, so create
        // reports false here.
        shadowApp.checkActivities(true)
        assertFalse(SystemAlarmHelper.create(app, template, prompt))

        val clock = ComponentName("org.clock", "org.clock.SetAlarm")
        shadowOf(app.packageManager).addActivityIfNotPresent(clock)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            clock, IntentFilter(AlarmClock.ACTION_SET_ALARM).apply { addCategory(Intent.CATEGORY_DEFAULT) }
        )
        // The intent carries the hour and minute of the template's next trigger, the category and
        // content joined by a middle dot, and SKIP_UI false, so the clock app shows its screen.
        assertTrue(SystemAlarmHelper.create(app, template, prompt))
        val next = Calendar.getInstance().apply { timeInMillis = nextTriggerMillis(template)!! }
        val single = started().single()
        assertEquals(next.get(Calendar.HOUR_OF_DAY), single.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals(next.get(Calendar.MINUTE), single.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        assertEquals("吃药·维生素", single.getStringExtra(AlarmClock.EXTRA_MESSAGE))
        assertFalse(single.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, true))

        val weekly = ReminderTemplate(
            category = "运动", repeat = ReminderRepeat.WEEKLY, weekDays = listOf(Calendar.FRIDAY, Calendar.TUESDAY),
            mode = ReminderMode.INTERVAL, intervalValue = 6, startTime = "09:00",
        )
        // A date one day ahead, so the DATES template still has a future trigger.
        val tomorrow = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis() + 86_400_000L)
        val dates = ReminderTemplate(category = "交房租", repeat = ReminderRepeat.DATES, dates = listOf(tomorrow), times = listOf("07:05"))
        val noDays = ReminderTemplate(category = "空", repeat = ReminderRepeat.WEEKLY)
        val pairs = listOf(template, weekly, dates, noDays).map { it to ReminderPrompt(templateId = it.id, content = "x") }
        // 2 daily times + 3 interval slots (09, 15, 21) + 1 date + none for a week without days.
        assertEquals(6, SystemAlarmHelper.createBatch(app, pairs))
        val batch = started()
        // Batch intents skip the clock's UI.
        assertTrue(batch.all { it.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false) })
        // A daily time repeats on all seven Calendar weekday values, SUNDAY (1) through SATURDAY
        // (7).
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7), batch[0].getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS))
        // The second intent is the template's second time, 21:40, so each daily time gets its own
        // intent in list order.
        assertEquals(listOf(21 to 40), batch.take(2).drop(1).map { it.getIntExtra(AlarmClock.EXTRA_HOUR, 0) to it.getIntExtra(AlarmClock.EXTRA_MINUTES, 0) })
        assertEquals(listOf(9, 15, 21), batch.subList(2, 5).map { it.getIntExtra(AlarmClock.EXTRA_HOUR, 0) })
        // Weekdays are sent in ascending order, whatever order the template lists them in.
        assertEquals(listOf(Calendar.TUESDAY, Calendar.FRIDAY), batch[2].getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS))
        // A DATES template gets no repeat days, so its alarm fires once at 07:05.
        assertEquals(null, batch[5].getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS))
        assertEquals(7 to 5, batch[5].getIntExtra(AlarmClock.EXTRA_HOUR, 0) to batch[5].getIntExtra(AlarmClock.EXTRA_MINUTES, 0))
    }
}
