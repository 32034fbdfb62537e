/*
 * Covers the reminder pipeline: ReminderStore persistence, ReminderScheduler alarms,
 * ReminderReceiver notifications, the ReminderService keep-alive and the nextTriggerMillis
 * calculation. Templates and prompts are saved first, because the fired intent, the receiver and
 * the service work from stored prompts. The receiver then posts a notification and books the next
 * alarm. Alarm and notification state is read through Robolectric shadows, while ReminderSettings
 * decides the notification channel and whether the service may run. The last test fixes trigger
 * times to known December 2026 dates.
 */
package com.example.markdownnotes.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These are getters, so each access reads the current service's shadow instead of one captured
     * when the test object was built.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)

    /**
     * Saves a template and its prompt through a fresh store instance. Later checks rely on stored
     * data being shared between store instances.
     */
    private fun saved(template: ReminderTemplate, enabled: Boolean = true): ReminderPrompt {
        val prompt = ReminderPrompt(templateId = template.id, content = "喝一杯水", enabled = enabled)
        ReminderStore(app).apply { saveTemplate(template); savePrompt(prompt) }
        return prompt
    }

    @Test
    fun firedAlarmPostsOnTheChosenChannelAndBooksTheNextOne() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val template = ReminderTemplate(category = "健康", times = listOf("08:00", "20:00"))
        val prompt = saved(template)
        ReminderScheduler.schedule(app, prompt, template)
        // The booked alarm's intent is kept and the alarm is cancelled, so the counts below start
        // from zero and each firing is driven by hand.
        val alarm = alarms.peekNextScheduledAlarm()!!
        val fired = shadowOf(alarm.operation!!).savedIntent
        ReminderScheduler.cancel(app, prompt.id)
        assertEquals(0, alarms.scheduledAlarms.size)

        ReminderSettings.setNotificationsSilent(app, false)
        // When not silent, the notification goes on the loud channel, titled with the category,
        // and firing books the next alarm.
        ReminderReceiver().onReceive(app, fired)
        val loud = notifications.allNotifications.single()
        assertEquals("reminder_todo_loud", loud.channelId)
        assertEquals("健康", shadowOf(loud).contentTitle)
        assertEquals(1, alarms.scheduledAlarms.size)
        // Firing again while the first one is shown alerts again.
        ReminderReceiver().onReceive(app, fired)
        // There is still only one notification, so the repeat replaces the first rather than
        // adding another, and FLAG_ONLY_ALERT_ONCE is not set.
        assertEquals(0, notifications.allNotifications.single().flags and Notification.FLAG_ONLY_ALERT_ONCE)

        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        ReminderSettings.setNotificationsSilent(app, true)
        ReminderReceiver().onReceive(app, fired)
        assertEquals("reminder_todo_silent", notifications.allNotifications.single().channelId)

        // A disabled prompt neither notifies nor books another alarm.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        ReminderStore(app).setPromptEnabled(prompt.id, false)
        // The earlier firing booked an alarm, so it is cancelled here; the zero count below then
        // shows that the disabled prompt booked nothing new.
        ReminderScheduler.cancel(app, prompt.id)
        ReminderReceiver().onReceive(app, fired)
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun keepAliveServiceFollowsItsSetting() {
        val prompt = saved(ReminderTemplate(category = "健康"))
        // With the default setting and one enabled prompt, the service is started.
        ReminderService.startIfNeeded(app)
        assertEquals(ReminderService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Starting a command puts the service in the foreground on the reminder_service_v2 channel
        // and books the saved prompt's alarm.
        val service = Robolectric.buildService(ReminderService::class.java).create().startCommand(0, 1).get()
        assertEquals("reminder_service_v2", shadowOf(service).lastForegroundNotification.channelId)
        assertEquals(1, alarms.scheduledAlarms.size)

        // With the setting off, startIfNeeded stops the service instead of starting it.
        ReminderSettings.setBackgroundServiceEnabled(app, false)
        ReminderService.startIfNeeded(app)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(ReminderService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // With the setting on but no enabled prompt, it stops too.
        ReminderSettings.setBackgroundServiceEnabled(app, true)
        ReminderStore(app).setPromptEnabled(prompt.id, false)
        ReminderService.startIfNeeded(app)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(ReminderService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun storeSavesTemplatesAndPromptsAndMigratesTheLegacyListOnce() {
        val weekly = ReminderTemplate(
            category = "运动", repeat = ReminderRepeat.WEEKLY, weekDays = listOf(2, 4), mode = ReminderMode.INTERVAL,
            intervalValue = 30, intervalUnit = IntervalUnit.MINUTE, startTime = "07:30"
        )
        val daily = ReminderTemplate(category = "健康")
        val prompt = saved(weekly)
        saved(daily)
        // Saving a template with an existing id replaces it in place, keeping the list order.
        ReminderStore(app).saveTemplate(weekly.copy(category = "跑步"))
        assertEquals(listOf(weekly.copy(category = "跑步"), daily), ReminderStore(app).templates())
        // Deleting a template also removes its prompts.
        ReminderStore(app).deleteTemplate(weekly.id)
        assertEquals(listOf(daily.id), ReminderStore(app).templates().map { it.id })
        assertTrue(ReminderStore(app).prompts().none { it.id == prompt.id })

        // Clearing the new preference file leaves only the legacy list under
        // reminder_configs/items. Each legacy object carries the template fields together with the
        // prompt's content and enabled flag.
        app.getSharedPreferences("reminder_configs_v2", Context.MODE_PRIVATE).edit().clear().commit()
        val legacy = JSONObject().put("category", "吃药").put("repeat", "WEEKLY").put("weekDays", JSONArray(listOf(2, 6)))
            .put("times", JSONArray(listOf("08:00"))).put("content", "饭后").put("enabled", false)
        app.getSharedPreferences("reminder_configs", Context.MODE_PRIVATE).edit()
            .putString("items", JSONArray().put(legacy).toString()).commit()
        // The first read turns the legacy object into one template and one prompt linked by
        // templateId, with the disabled state kept.
        val migrated = ReminderStore(app).templates().single()
        assertEquals(listOf(2, 6), migrated.weekDays)
        assertEquals(ReminderRepeat.WEEKLY, migrated.repeat)
        assertEquals(listOf("08:00"), migrated.times)
        val migratedPrompt = ReminderStore(app).prompts().single()
        assertEquals(Triple(migrated.id, "饭后", false), Triple(migratedPrompt.templateId, migratedPrompt.content, migratedPrompt.enabled))
        // Later stores find the new lists and don't migrate again.
        assertEquals(listOf(migrated), ReminderStore(app).templates())
    }

    /**
     * Builds a local time in December 2026 with seconds and milliseconds cleared, so it compares
     * exactly with the computed triggers.
     */
    private fun at(day: Int, hour: Int, minute: Int): Long = Calendar.getInstance().apply {
        clear()
        set(2026, Calendar.DECEMBER, day, hour, minute)
    }.timeInMillis

    @Test
    fun nextTriggerForEachRepeatInBothModes() {
        // Wednesday 2026-12-16 10:30.
        val now = at(16, 10, 30)
        val times = ReminderTemplate(times = listOf("12:00", "09:00"))
        // Times may be unsorted. At 10:30, 09:00 is past and 12:00 is the first later time today,
        // and with only 09:00 the trigger rolls to the next day.
        assertEquals(at(16, 12, 0), nextTriggerMillis(times, now))
        assertEquals(at(17, 9, 0), nextTriggerMillis(times.copy(times = listOf("09:00")), now))
        // A time that does not parse as HH:MM gives null.
        assertNull(nextTriggerMillis(times.copy(times = listOf("9点")), now))
        val interval = ReminderTemplate(mode = ReminderMode.INTERVAL, intervalValue = 45, intervalUnit = IntervalUnit.MINUTE)
        // The Monday case below shows that a day's first step falls at 09:00 here. So 09:00, 09:45
        // and 10:30 are not later than now, and 11:15 is next.
        assertEquals(at(16, 11, 15), nextTriggerMillis(interval, now))
        // Past the day's last step it moves to the next day's start.
        assertEquals(at(17, 23, 0), nextTriggerMillis(interval.copy(intervalValue = 1, intervalUnit = IntervalUnit.HOUR, startTime = "23:00"), at(16, 23, 30)))

        val monday = times.copy(repeat = ReminderRepeat.WEEKLY, weekDays = listOf(Calendar.MONDAY))
        // From Wednesday the 16th, the next Monday is the 21st. Times mode fires at its first time
        // there, and interval mode at its first step.
        assertEquals(at(21, 9, 0), nextTriggerMillis(monday, now))
        assertEquals(at(21, 9, 0), nextTriggerMillis(interval.copy(repeat = ReminderRepeat.WEEKLY, weekDays = listOf(Calendar.MONDAY)), now))
        // A weekly template with no days never fires.
        assertNull(nextTriggerMillis(monday.copy(weekDays = emptyList()), now))

        val dates = times.copy(repeat = ReminderRepeat.DATES, dates = listOf("2026-12-20", "2026-12-15", "2026-12-16"), times = listOf("08:00"))
        // The dates are unsorted: the 15th is past and 08:00 on the 16th is before 10:30, so the
        // 20th is next.
        assertEquals(at(20, 8, 0), nextTriggerMillis(dates, now))
        val datesInterval = interval.copy(repeat = ReminderRepeat.DATES, dates = listOf("2026-12-16"), intervalValue = 10, intervalUnit = IntervalUnit.HOUR)
        // On the single date, 10-hour steps from 09:00 give 19:00. After 19:00 no step or date
        // remains, so the result is null.
        assertEquals(at(16, 19, 0), nextTriggerMillis(datesInterval, now))
        assertNull(nextTriggerMillis(datesInterval, at(16, 19, 30)))
    }
}
