/*
 * Checks how MainActivity routes launch and relaunch intents to its panes on a phone-sized
 * portrait screen. The cases are widget and notification extras, a rotation that must not repeat
 * the launch request, and the bottom bar. Tests start the activity themselves, and relaunch hands
 * later intents to that same running instance. Each step therefore checks how one instance reacts
 * to a new intent rather than a fresh launch.
 */
package com.example.markdownnotes.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.markdownnotes.MainActivity
import com.example.markdownnotes.data.StickyRepository
import com.example.markdownnotes.reminder.ReminderNotifier
import com.example.markdownnotes.reminder.ReminderPrompt
import com.example.markdownnotes.reminder.ReminderStore
import com.example.markdownnotes.reminder.ReminderTemplate
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomePaneTest {
    /**
     * Starts no activity itself; each test launches MainActivity, and the rule finds whatever
     * Compose content that activity sets.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Booleans go in as Boolean extras and every other value is cast to String, so only these two
     * kinds can be passed.
     */
    private fun intent(vararg extras: Pair<String, Any>) = Intent(app, MainActivity::class.java).apply {
        extras.forEach { (key, value) -> if (value is Boolean) putExtra(key, value) else putExtra(key, value as String) }
    }

    /** Hands the intent to the running activity as a widget's or notification's relaunch would. */
    private fun ActivityScenario<MainActivity>.relaunch(intent: Intent) = onActivity {
        // Delivers the intent through onNewIntent, so the activity must react without being
        // recreated.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
    }

    /**
     * One activity serves every request in turn, and each step closes what it opened before the
     * next intent arrives.
     */
    @Test
    fun widgetAndNotificationRequestsOpenTheirScreens() {
        val note = StickyRepository(app).add("带伞")
        val template = ReminderTemplate(category = "喝水")
        val prompt = ReminderPrompt(templateId = template.id, content = "喝一杯水")
        // Both are saved so that the prompt id in later intents and the notification can find
        // them.
        ReminderStore(app).apply { saveTemplate(template); savePrompt(prompt) }

        // The sticky widget's add opens the add dialog, which shows today's date.
        ActivityScenario.launch<MainActivity>(intent("open_sticky" to true, "sticky_add" to true)).use { scenario ->
            rule.onNodeWithText(StickyRepository(app).today()).assertExists()
            rule.onNodeWithText("取消").performClick()

            // A tap on a note opens that note.
            scenario.relaunch(intent("open_sticky" to true, "sticky_date" to note.date, "sticky_id" to note.id))
            // An editable field holding the note's text shows that this note's own dialog opened.
            rule.onNode(hasSetTextAction() and hasText("带伞")).assertExists()
            rule.onNodeWithText("取消").performClick()

            // The reminder widget's add opens a new prompt, a tap on a prompt opens that prompt.
            scenario.relaunch(intent("open_todo" to true, "todo_add" to true))
            rule.onNodeWithText("新建提示").assertExists()
            rule.onNodeWithContentDescription("返回").performClick()
            scenario.relaunch(intent("open_todo" to true, "todo_prompt_id" to prompt.id))
            rule.onNodeWithText("编辑").assertExists()
            rule.onNodeWithText("喝一杯水").assertExists()
            rule.onNodeWithContentDescription("返回").performClick()

            // A notification's tap opens the to-do screen, from the sticky screen too.
            rule.onNodeWithText("便签").performClick()
            // The permission lets show post the notification; single() fails unless exactly one
            // was posted.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            ReminderNotifier.show(app, prompt, template)
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            // The notification's content intent, taken out of its PendingIntent, goes back in as
            // the new intent.
            scenario.relaunch(shadowOf(posted.contentIntent).savedIntent)
            rule.onNodeWithText("待办").assertExists()
            rule.onNodeWithText("喝一杯水").assertExists()
        }
    }

    /**
     * The launch asks for the to-do pane. After the rotation the activity must keep the open note
     * and not show that pane again.
     */
    @Test
    fun turningTheScreenKeepsTheOpenNoteAndTheServedRequestServed() {
        File(app.filesDir, "notes/甲.md").apply { parentFile!!.mkdirs() }.writeText("# Alpha\n")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent("open_todo" to true)).setup()
        rule.onNodeWithText("还没有提示").assertExists()
        rule.onNodeWithText("文件").performClick()
        rule.onNodeWithContentDescription("文件栏").performClick()
        rule.onNodeWithText("甲").performClick()
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("切换横屏").performClick()
        // The menu only sets the requested orientation; the qualifier change and
        // configurationChange below apply it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().requestedOrientation)
        // The system turns the screen as asked.
        RuntimeEnvironment.setQualifiers("+land")
        // Applies the landscape qualifiers to the running activity, as a rotation would.
        controller.configurationChange()
        rule.onNode(hasSetTextAction() and hasText("# Alpha", substring = true)).assertExists()
        // The open_todo extra was acted on at launch and is not acted on again after the change.
        rule.onNodeWithText("还没有提示").assertDoesNotExist()
        rule.onNodeWithContentDescription("更多").performClick()
        // The menu now offers the portrait toggle, so the orientation state survived the change.
        rule.onNodeWithText("切换竖屏").assertExists()
    }

    /**
     * Each tab shows its pane's title or empty state; the last step checks that the to-do pane
     * opens again after visiting others.
     */
    @Test
    fun bottomBarMovesBetweenThePanes() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("待做").performClick()
            rule.onNodeWithText("待办").assertExists()
            rule.onNodeWithText("便签").performClick()
            rule.onNodeWithText("还没有便签").assertExists()
            rule.onNodeWithText("文件").performClick()
            rule.onNodeWithText("新建笔记").assertExists()
            rule.onNodeWithText("便签").performClick()
            rule.onNodeWithText("待做").performClick()
            rule.onNodeWithText("还没有提示").assertExists()
        }
    }
}
