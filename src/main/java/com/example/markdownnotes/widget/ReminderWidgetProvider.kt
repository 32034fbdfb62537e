/*
 * Drives the reminder home-screen widget, where every update path ends in updateWidget.
 * updateWidget picks a compact single-reminder card or a full scrolling list from the widget's
 * reported minimum size. The compact card queries ReminderStore itself for the soonest enabled
 * prompt. The full layout binds a remote adapter through ReminderWidgetService and then tells the
 * host to reload its data. Both layouts share a header with add and refresh buttons. Refresh is a
 * broadcast back to this provider, handled in onReceive. Each PendingIntent has its own request
 * code, so the four actions stay separate.
 */
package com.example.markdownnotes.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RemoteViews
import com.example.markdownnotes.MainActivity
import com.example.markdownnotes.R
import com.example.markdownnotes.reminder.ReminderStore
import com.example.markdownnotes.reminder.formatNextTrigger
import com.example.markdownnotes.reminder.nextTriggerMillis

/**
 * 提示桌面 widget：
 * - 根据尺寸切换「精简卡片」和「滚动列表」布局
 * - 顶部按钮：手动刷新 + 新建提示
 * - 列表项点击：跳转待办页并定位对应提示
 * - 精简卡片：点提示内容跳转
 */
open class ReminderWidgetProvider : AppWidgetProvider() {

    /**
     * System-requested updates ignore the given ids and redraw every instance of this provider.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateAll(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        // A resize can cross the compact threshold, so the layout is chosen again for just this
        // widget.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super dispatches the standard widget broadcasts, such as update and options-changed. The
        // custom refresh action is checked afterwards.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH) {
            updateAll(context)
        }
    }

    companion object {
        const val ACTION_REFRESH = "com.example.markdownnotes.REMINDER_WIDGET_REFRESH"

        /**
         * Entry point for other code to redraw all reminder widgets after reminders change. It
         * does exactly what updateAll does.
         */
        fun notifyChanged(context: Context) {
            updateAll(context)
        }

        fun updateAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            // Only instances registered for this provider's component are found. With none placed,
            // the loop does nothing.
            val ids = mgr.getAppWidgetIds(ComponentName(context, ReminderWidgetProvider::class.java))
            for (id in ids) {
                updateWidget(context, mgr, id)
            }
        }

        private fun updateWidget(context: Context, mgr: AppWidgetManager, id: Int) {
            val options = mgr.getAppWidgetOptions(id)
            val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            // Compact only when both minimum dimensions are between 1 and 179. For example,
            // 110×110 is compact and 250×110 is full. A missing option reads as 0 and also falls
            // back to full.
            val compact = minW in 1..179 && minH in 1..179
            if (compact) updateCompact(context, mgr, id) else updateFull(context, mgr, id)
        }

        /** 精简卡片：取最近要触发的一条启用提示 */
        private fun updateCompact(context: Context, mgr: AppWidgetManager, id: Int) {
            val v = RemoteViews(context.packageName, R.layout.widget_reminder_compact)
            bindHeader(context, v)
            val store = ReminderStore(context)
            val templates = store.templates()
            // Uses the same filtering as the list factory, but minByOrNull keeps only the
            // earliest. A prompt with no next trigger counts as Long.MAX_VALUE, so it wins only
            // when every candidate lacks one. No candidates at all gives null.
            val nearest = store.prompts()
                .filter { it.enabled }
                .mapNotNull { prompt ->
                    templates.find { it.id == prompt.templateId }?.let { it to prompt }
                }
                .minByOrNull { nextTriggerMillis(it.first) ?: Long.MAX_VALUE }

            if (nearest == null) {
                v.setTextViewText(R.id.reminder_compact_type, context.getString(R.string.widget_reminder_title))
                v.setTextViewText(R.id.reminder_compact_content, context.getString(R.string.widget_no_reminder))
                // With no prompt to open, the next-time text is cleared and no content click is
                // set.
                v.setTextViewText(R.id.reminder_compact_next, "")
            } else {
                val (tpl, prompt) = nearest
                v.setTextViewText(R.id.reminder_compact_type, tpl.category.ifBlank { "提示" })
                v.setTextViewText(R.id.reminder_compact_content, prompt.content)
                v.setTextViewText(
                    R.id.reminder_compact_next,
                    context.getString(R.string.widget_next, formatNextTrigger(nextTriggerMillis(tpl)))
                )
                val intent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    data = Uri.parse("todo://prompt")
                    putExtra("open_todo", true)
                    putExtra("todo_prompt_id", prompt.id)
                }
                // FLAG_UPDATE_CURRENT puts the new prompt id into the existing PendingIntent for
                // this request code instead of keeping its earlier extras.
                val pi = PendingIntent.getActivity(
                    context, 4204, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                v.setOnClickPendingIntent(R.id.reminder_compact_content, pi)
            }
            mgr.updateAppWidget(id, v)
        }

        private fun updateFull(context: Context, mgr: AppWidgetManager, id: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_reminder)
            bindHeader(context, views)

            val adapter = Intent(context, ReminderWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            }
            // The rows come through ReminderWidgetService. The empty view shows whenever the
            // adapter reports zero items.
            views.setRemoteAdapter(R.id.reminder_widget_list, adapter)
            views.setEmptyView(R.id.reminder_widget_list, R.id.reminder_widget_empty)

            val template = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                data = Uri.parse("todo://prompt")
                putExtra("open_todo", true)
            }
            views.setPendingIntentTemplate(
                R.id.reminder_widget_list,
                PendingIntent.getActivity(
                    context, 4203, template,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
            )

            mgr.updateAppWidget(id, views)
            // Runs after updateAppWidget so the freshly bound adapter is asked to reload, which
            // makes the factory run onDataSetChanged again.
            mgr.notifyAppWidgetViewDataChanged(id, R.id.reminder_widget_list)
        }

        private fun bindHeader(context: Context, views: RemoteViews) {
            // 新建提示
            val addIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                data = Uri.parse("todo://add")
                putExtra("open_todo", true)
                putExtra("todo_add", true)
            }
            views.setOnClickPendingIntent(
                R.id.reminder_widget_add,
                PendingIntent.getActivity(
                    context, 4201, addIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            // 刷新
            val refreshIntent = Intent(context, ReminderWidgetProvider::class.java).apply {
                // The explicit component plus this action route the click back to onReceive, which
                // then redraws all widgets.
                action = ACTION_REFRESH
            }
            views.setOnClickPendingIntent(
                R.id.reminder_widget_refresh,
                PendingIntent.getBroadcast(
                    context, 4202, refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
    }
}
