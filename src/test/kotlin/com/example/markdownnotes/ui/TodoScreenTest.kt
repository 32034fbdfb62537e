/*
 * Drives the to-do screen of MainActivity under Robolectric: reminder configs (templates), prompts
 * attached to them, and the top-bar exports to the calendar and the alarm clock. Results are
 * checked on two sides. ReminderStore shows what was saved. Robolectric shadows of AlarmManager,
 * NotificationManager, toasts and started activities show what the app asked of the system. Tests
 * that need data seed the store before show(), which launches the activity and then taps the
 * bottom-bar tab.
 */
package com.example.markdownnotes.ui

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.provider.AlarmClock
import android.provider.CalendarContract
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.markdownnotes.MainActivity
import com.example.markdownnotes.reminder.IntervalUnit
import com.example.markdownnotes.reminder.ReminderMode
import com.example.markdownnotes.reminder.ReminderPrompt
import com.example.markdownnotes.reminder.ReminderRepeat
import com.example.markdownnotes.reminder.ReminderScheduler
import com.example.markdownnotes.reminder.ReminderStore
import com.example.markdownnotes.reminder.ReminderTemplate
import com.example.markdownnotes.stubs.CalendarStandInProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TodoScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Reads back the templates and prompts the screen saved, and seeds them before launch in the
     * calendar test.
     */
    private val store = ReminderStore(context)

    /** Starts the app and moves to the to-do screen with the bottom bar. */
    private fun show(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { rule.onNodeWithText("待做").performClick() }

    /**
     * Matches alarms by the prompt id carried in each PendingIntent's saved intent, not by trigger
     * time. This ties an alarm to one prompt whatever time it was set for.
     */
    private fun alarmSet(promptId: String): Boolean =
        shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.any {
            shadowOf(it.operation).savedIntent.getStringExtra(ReminderScheduler.EXTRA_ID) == promptId
        }

    /**
     * Opens a new-config dialog and types the name into the only text field. onNode fails if more
     * than one field is showing. The caller picks the mode and saves.
     */
    private fun newConfig(name: String) {
        rule.onNodeWithText("配置").performClick()
        rule.onNodeWithContentDescription("新增").performClick()
        rule.onNodeWithText("新建配置").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput(name)
    }

    @Test
    fun configsInEachModeAndAPromptThatIsEnabledDisabledAndDeleted() = show().use {
        // Weekly on Monday at the default 09:00.
        newConfig("喝水")
        // Weekly on Monday, keeping the default 09:00 time.
        rule.onNodeWithText("每周").performClick()
        rule.onNodeWithText("周一").performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        // On given dates, every 30 minutes from a start time picked in the time picker.
        newConfig("站立")
        rule.onNodeWithText("指定日期").performClick()
        // The date picker is confirmed untouched and so picks the current day. That is why the
        // assertions below expect dates == [today].
        rule.onNodeWithText("选择日期").performScrollTo().performClick()
        rule.onNodeWithText("确认").performClick()
        // Interval mode in minutes. The start-time chip opens the time picker, which is confirmed
        // unchanged.
        rule.onNodeWithText("间隔").performScrollTo().performClick()
        rule.onNodeWithText("分钟").performScrollTo().performClick()
        rule.onNodeWithText("首次 09:00").performScrollTo().performClick()
        rule.onNodeWithText("确定").performScrollTo().performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        // Daily, with its time removed and added again through the time picker.
        newConfig("吃药")
        // Tapping the only time chip removes it, which leaves the empty message. The picker then
        // adds a time, and the assertions below expect 09:00 back.
        rule.onNodeWithText("09:00").performClick()
        rule.onNodeWithText("还没有时间点").assertExists()
        rule.onNodeWithText("添加时间").performScrollTo().performClick()
        rule.onNodeWithText("确定").performScrollTo().performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()

        // Uses the same yyyy-MM-dd form as the stored dates. Locale.US keeps the digits ASCII.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val templates = store.templates()
        // Templates come back in the order they were saved, so index 0 is the weekly one, 1 the
        // dated interval one and 2 the daily one.
        assertEquals(listOf("喝水", "站立", "吃药"), templates.map { it.category })
        assertEquals(listOf(Calendar.MONDAY), templates[0].weekDays)
        assertEquals(ReminderRepeat.WEEKLY to listOf("09:00"), templates[0].repeat to templates[0].times)
        assertEquals(ReminderRepeat.DATES to listOf(today), templates[1].repeat to templates[1].dates)
        assertEquals(ReminderMode.INTERVAL to IntervalUnit.MINUTE, templates[1].mode to templates[1].intervalUnit)
        assertEquals(ReminderRepeat.DAILY to listOf("09:00"), templates[2].repeat to templates[2].times)
        rule.onNodeWithText("站立").assertExists()

        // A prompt for the first config.
        rule.onNodeWithText("提示").performClick()
        rule.onNodeWithContentDescription("新增").performClick()
        rule.onNodeWithText("新建提示").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("喝一杯水")
        rule.onNodeWithText("保存提示").performClick()
        rule.onNodeWithText("喝一杯水").assertExists()
        // single() also asserts that exactly one prompt exists. A new prompt attaches to the first
        // config, starts enabled and has its alarm scheduled at once.
        val prompt = store.prompts().single()
        assertEquals(templates[0].id to true, prompt.templateId to prompt.enabled)
        assertTrue(alarmSet(prompt.id))

        // The prompt's switch is the only toggleable node. Off cancels the alarm, and on schedules
        // it again.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("已关闭").assertExists()
        assertFalse(store.prompts().single().enabled)
        assertFalse(alarmSet(prompt.id))
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("已启用").assertExists()
        assertTrue(alarmSet(prompt.id))

        // The notification permission is granted just before 测试, so the test notification is
        // posted. single() then asserts there is exactly one, carrying the prompt's text.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithText("测试").performClick()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("喝一杯水", notifications.single().extras.getString(Notification.EXTRA_TEXT))

        // Deleting asks for confirmation. Once confirmed, the prompt leaves the store and its
        // alarm is cancelled too.
        rule.onNodeWithContentDescription("删除").performClick()
        rule.onNodeWithText("删除这条提示？").assertExists()
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("还没有提示").assertExists()
        assertEquals(0, store.prompts().size)
        assertFalse(alarmSet(prompt.id))
    }

    @Test
    fun aConfigWithNoTimeOrNoDateIsRefused() = show().use {
        newConfig("喝水")
        rule.onNodeWithText("09:00").performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.onNodeWithText("请至少添加一个时间点").assertExists()
        rule.onNodeWithText("添加时间").performScrollTo().performClick()
        rule.onNodeWithText("确定").performScrollTo().performClick()
        rule.onNodeWithText("指定日期").performClick()
        rule.onNodeWithText("保存").performScrollTo().performClick()
        rule.onNodeWithText("请至少选择一天日期").assertExists()
        assertEquals(0, store.templates().size)
    }

    @Test
    fun topBarImportsIntoTheCalendarAndMakesSystemAlarms() {
        // Registers CalendarStandInProvider under the calendar authority, so the app's
        // CalendarContract inserts land in it and can be queried back. The calendar permissions
        // are granted so the import is not refused.
        Robolectric.setupContentProvider(CalendarStandInProvider::class.java, CalendarContract.AUTHORITY)
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // One config with two times and two prompts, one disabled. Only the enabled prompt counts,
        // once per time: 1 prompt × 2 times = 2 events and 2 alarms.
        val template = ReminderTemplate(category = "喝水", times = listOf("08:00", "20:00"))
        store.saveTemplate(template)
        store.savePrompt(ReminderPrompt(templateId = template.id, content = "喝一杯水"))
        store.savePrompt(ReminderPrompt(templateId = template.id, content = "关掉的", enabled = false))
        show().use {
            rule.onNodeWithText("导日程").performClick()
            // Collects the TITLE of every event row. generateSequence stops at the first null,
            // which comes when moveToNext() fails.
            val titles = context.contentResolver.query(CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.TITLE), null, null, null)!!
                .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            assertEquals(2, titles.size)
            assertTrue(titles.all { it.contains("喝一杯水") })
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("写入 2 条事件。"))

            rule.onNodeWithText("批量系统提醒").performClick()
            assertEquals("已提交 2 条系统闹钟（每天/每周按时间点重复）。", ShadowToast.getTextOfLatestToast())
            // Drains every activity started since launch. Each time point of the enabled prompt
            // yields one ACTION_SET_ALARM intent.
            val alarms = generateSequence { shadowOf(context as Application).nextStartedActivity }.toList()
            assertEquals(listOf(AlarmClock.ACTION_SET_ALARM, AlarmClock.ACTION_SET_ALARM), alarms.map { it.action })
        }
    }

}
