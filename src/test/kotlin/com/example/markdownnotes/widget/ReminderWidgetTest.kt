/*
 * Drives ReminderWidgetProvider through WidgetHost. Templates and prompts are saved to
 * ReminderStore, the provider is notified, and then the test reads the rows that
 * ReminderWidgetService builds. It also checks the intents that a row tap and the add button send
 * to MainActivity. It covers the compact layout at a small size, a refresh after the store
 * changes, and the empty state once no template is left.
 */
package com.example.markdownnotes.widget

import android.content.ComponentName
import com.example.markdownnotes.MainActivity
import com.example.markdownnotes.R
import com.example.markdownnotes.reminder.ReminderPrompt
import com.example.markdownnotes.reminder.ReminderRepeat
import com.example.markdownnotes.reminder.ReminderStore
import com.example.markdownnotes.reminder.ReminderTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReminderWidgetTest {

    /**
     * A template that fires once, at 09:00 on the given date.
     */
    private fun onDate(category: String, date: String) =
        ReminderTemplate(category = category, repeat = ReminderRepeat.DATES, dates = listOf(date), times = listOf("09:00"))

    @Test
    fun listsEnabledPromptsByNextTriggerAndSendsWhatMainActivityReads() {
        val host = WidgetHost(ReminderWidgetProvider::class.java, R.layout.widget_reminder)
        val store = ReminderStore(host.app)
        val later = onDate("复诊", "2099-02-03")
        val sooner = onDate("", "2099-01-02")
        // A date in 2001 has already passed, so this template has no next trigger.
        val past = onDate("旧事", "2001-01-01")
        listOf(later, sooner, past).forEach { store.saveTemplate(it) }
        val first = ReminderPrompt(templateId = later.id, content = "晚")
        val soonest = ReminderPrompt(templateId = sooner.id, content = "早")
        // The disabled prompt and the prompt whose template id "gone" has no template must both
        // stay out of the widget.
        listOf(
            first, ReminderPrompt(templateId = past.id, content = "无"), soonest,
            ReminderPrompt(templateId = sooner.id, content = "停用", enabled = false),
            ReminderPrompt(templateId = "gone", content = "孤儿"),
        ).forEach { store.savePrompt(it) }
        ReminderWidgetProvider.notifyChanged(host.app)
        val main = ComponentName(host.app, MainActivity::class.java)

        // Enabled prompts with a template, soonest first, one without a next trigger last.
        val list = host.list(R.id.reminder_widget_list, ReminderWidgetService::class.java)
        // Sorted by next trigger: 01-02 before 02-03, and the past template's prompt goes last.
        assertEquals(listOf("早", "晚", "无"), list.texts(R.id.reminder_item_content))
        // A template with an empty category shows a default type label in its place.
        assertEquals(listOf("提示", "复诊", "旧事"), list.texts(R.id.reminder_item_type))
        // The next-trigger text is a prefix plus MM-dd HH:mm; with no trigger only the prefix is
        // left.
        assertEquals(listOf("下次：01-02 09:00", "下次：02-03 09:00", "下次："), list.texts(R.id.reminder_item_next))
        // Row 1 is the prompt of the later template, so its id is what the tap sends.
        val tap = host.tap(list, 1)!!
        assertEquals(main, tap.component)
        assertEquals(mapOf("open_todo" to true, "todo_prompt_id" to first.id), tap.extrasMap())
        val add = host.click(R.id.reminder_widget_add)!!
        assertEquals(main, add.component)
        assertEquals(mapOf("open_todo" to true, "todo_add" to true), add.extrasMap())

        // At 150 by 100 the widget switches to a compact card holding only the soonest prompt.
        host.resize(150, 100)
        assertEquals("早", host.text(R.id.reminder_compact_content))
        assertEquals("下次：01-02 09:00", host.text(R.id.reminder_compact_next))
        assertEquals(soonest.id, host.click(R.id.reminder_compact_content)!!.getStringExtra("todo_prompt_id"))

        store.setPromptEnabled(soonest.id, false)
        // Refresh starts no activity; it rereads the store, so the card moves on to the next
        // enabled prompt.
        assertNull(host.click(R.id.reminder_widget_refresh))
        assertEquals("复诊", host.text(R.id.reminder_compact_type))
        assertEquals("晚", host.text(R.id.reminder_compact_content))
        // Removing every template orphans all prompts, so the card falls back to its empty texts
        // with a blank next line.
        listOf(later, sooner, past).forEach { store.deleteTemplate(it.id) }
        ReminderWidgetProvider.notifyChanged(host.app)
        assertEquals(listOf("待做", "暂无提醒", ""), listOf(R.id.reminder_compact_type, R.id.reminder_compact_content, R.id.reminder_compact_next).map { host.text(it) })

        // A width of 250 at the same height of 100 brings the list layout back.
        host.resize(250, 100)
        assertNull(host.view.findViewById(R.id.reminder_compact_content))
    }
}
