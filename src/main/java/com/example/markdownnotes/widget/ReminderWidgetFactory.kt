/*
 * Builds the rows of the reminder widget's scrolling list. Each load reads templates and prompts
 * fresh from ReminderStore, keeps the enabled prompts that have a template, and orders them by
 * next trigger time. getViewAt then turns one template-prompt pair into a row whose click fill-in
 * carries the prompt id.
 */
package com.example.markdownnotes.widget

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.example.markdownnotes.R
import com.example.markdownnotes.reminder.ReminderPrompt
import com.example.markdownnotes.reminder.ReminderStore
import com.example.markdownnotes.reminder.ReminderTemplate
import com.example.markdownnotes.reminder.formatNextTrigger
import com.example.markdownnotes.reminder.nextTriggerMillis

/** RemoteViewsFactory：从 [ReminderStore] 实时读取所有启用提示及其所属模板 */
class ReminderWidgetFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Replaced on each load; getCount, getViewAt and getItemId all index into this snapshot.
     */
    private var items: List<Pair<ReminderTemplate, ReminderPrompt>> = emptyList()

    override fun onCreate() = load()
    override fun onDataSetChanged() = load()

    /**
     * Example: prompts whose next triggers are 9:00, none, and 8:00 sort to 8:00, then 9:00, then
     * the one without a time.
     */
    private fun load() {
        val store = ReminderStore(context)
        val templates = store.templates()
        // 取已启用且能找到所属模板的提示
        items = store.prompts()
            .filter { it.enabled }
            .mapNotNull { prompt ->
                templates.find { it.id == prompt.templateId }?.let { it to prompt }
            }
            // 按下次触发时间从近到远排序，没有下次触发时间的排在最后
            .sortedBy { nextTriggerMillis(it.first) ?: Long.MAX_VALUE }
    }
    override fun onDestroy() { items = emptyList() }
    override fun getCount(): Int = items.size

    override fun getViewAt(position: Int): RemoteViews {
        val (tpl, prompt) = items[position]
        val rv = RemoteViews(context.packageName, R.layout.widget_reminder_item)
        // A blank category or blank content falls back to fixed text, so a row never shows empty.
        rv.setTextViewText(R.id.reminder_item_type, tpl.category.ifBlank { "提示" })
        rv.setTextViewText(R.id.reminder_item_content, prompt.content.ifBlank { "（空提示）" })
        rv.setTextViewText(
            R.id.reminder_item_next,
            context.getString(R.string.widget_next, formatNextTrigger(nextTriggerMillis(tpl)))
        )

        val fillIn = Intent().apply {
            putExtra("todo_prompt_id", prompt.id)
            putExtra("open_todo", true)
        }
        rv.setOnClickFillInIntent(R.id.reminder_item_root, fillIn)
        return rv
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    /**
     * Out-of-range positions give 0. Ids hash the prompt id and are not declared stable.
     */
    override fun getItemId(position: Int): Long =
        items.getOrNull(position)?.second?.id?.hashCode()?.toLong() ?: 0L
    override fun hasStableIds(): Boolean = false
}
