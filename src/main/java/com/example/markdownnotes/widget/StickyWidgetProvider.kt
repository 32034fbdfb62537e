/*
 * Draws a home-screen sticky-note widget in one of two layouts, chosen by each widget's size, and
 * wires its buttons to open the app or redraw the widget. System updates, resizes and the widget's
 * own refresh broadcast all lead to updateWidget. updateWidget picks either a one-note compact
 * view or a scrolling list filled by StickyWidgetService. Both layouts share a header with add and
 * refresh buttons. Other code calls notifyChanged to redraw every placed instance.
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
import com.example.markdownnotes.data.StickyFilter
import com.example.markdownnotes.data.StickyRepository

class StickyWidgetProvider : AppWidgetProvider() {
    /**
     * Ignores appWidgetIds and redraws every placed instance through updateAll.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateAll(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // Only the resized instance is redrawn, so it can switch between the compact and full
        // layouts.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The super call keeps the standard broadcast dispatch; the refresh action is not a
        // standard one, so it is handled here.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH) updateAll(context)
    }

    companion object {
        const val ACTION_REFRESH = "com.example.markdownnotes.STICKY_WIDGET_REFRESH"

        fun notifyChanged(context: Context) = updateAll(context)

        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            // This holds every placed instance of this provider, so an empty array makes the call
            // do nothing.
            val ids = manager.getAppWidgetIds(ComponentName(context, StickyWidgetProvider::class.java))
            ids.forEach { updateWidget(context, manager, it) }
        }

        private fun updateWidget(context: Context, manager: AppWidgetManager, id: Int) {
            val options = manager.getAppWidgetOptions(id)
            // A missing key reads as 0, which falls outside 1..179 and gives the full layout. Both
            // sizes must be under 180, so a 170 x 250 widget still gets the full list.
            val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            // Small widgets show only the newest note instead of the full list.
            if (width in 1..179 && height in 1..179) updateCompact(context, manager, id) else updateFull(context, manager, id)
        }

        private fun updateCompact(context: Context, manager: AppWidgetManager, id: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_sticky_compact)
            bindHeader(context, views)
            // Asks for the first page with a size of one. Any exception is swallowed and treated
            // like having no note, so the placeholder texts are shown.
            val note = runCatching {
                StickyRepository(context).loadPage(0, 1, StickyFilter.ALL).notes.firstOrNull()
            }.getOrNull()
            if (note == null) {
                views.setTextViewText(R.id.widget_compact_date, context.getString(R.string.widget_sticky_title))
                views.setTextViewText(R.id.widget_compact_content, context.getString(R.string.widget_no_sticky))
            } else {
                views.setTextViewText(R.id.widget_compact_date, "${note.date} ${note.time}")
                // Blank content shows a fixed placeholder so the tap target is never empty.
                views.setTextViewText(R.id.widget_compact_content, note.content.ifBlank { "（空便签）" })
                val open = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    data = Uri.parse("sticky://note")
                    putExtra("open_sticky", true)
                    putExtra("sticky_date", note.date)
                    putExtra("sticky_id", note.id)
                }
                // The tap handler is attached only when a note exists. FLAG_UPDATE_CURRENT makes
                // the latest note's date and id replace the extras left by the last update.
                views.setOnClickPendingIntent(
                    R.id.widget_compact_content,
                    PendingIntent.getActivity(context, 4104, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
                )
            }
            manager.updateAppWidget(id, views)
        }

        private fun updateFull(context: Context, manager: AppWidgetManager, id: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_sticky)
            bindHeader(context, views)
            val serviceIntent = Intent(context, StickyWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            }
            // Rows come from StickyWidgetService, which is told which widget instance it serves.
            views.setRemoteAdapter(R.id.widget_list, serviceIntent)
            // widget_empty is shown in place of the list whenever the adapter has no rows.
            views.setEmptyView(R.id.widget_list, R.id.widget_empty)

            val open = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                data = Uri.parse("sticky://note")
                putExtra("open_sticky", true)
            }
            // Each request code (4101 to 4104) is used in one place only, so these PendingIntents
            // do not overwrite each other.
            views.setPendingIntentTemplate(
                R.id.widget_list,
                PendingIntent.getActivity(context, 4102, open, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
            manager.updateAppWidget(id, views)
            // Makes the list reload its rows even when the adapter was already bound, so edited
            // notes appear.
            manager.notifyAppWidgetViewDataChanged(id, R.id.widget_list)
        }

        private fun bindHeader(context: Context, views: RemoteViews) {
            val add = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // The add and open intents differ in their data URI and in the sticky_add extra.
                data = Uri.parse("sticky://add")
                putExtra("open_sticky", true)
                putExtra("sticky_add", true)
            }
            views.setOnClickPendingIntent(
                R.id.widget_add,
                PendingIntent.getActivity(context, 4101, add, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
            // This is an explicit broadcast to this provider; onReceive matches its action and
            // calls updateAll.
            val refreshIntent = Intent(context, StickyWidgetProvider::class.java).apply { action = ACTION_REFRESH }
            views.setOnClickPendingIntent(
                R.id.widget_refresh,
                PendingIntent.getBroadcast(context, 4103, refreshIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
        }
    }
}
