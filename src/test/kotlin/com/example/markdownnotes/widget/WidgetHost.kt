/*
 * Test helper that acts as a widget host under Robolectric, plus two assertion helpers. The view
 * is fetched again from the shadow AppWidgetManager on every access, so reads after an update see
 * the newest RemoteViews. Resizing, clicking and tapping all idle the main looper before
 * returning, so broadcasts and updates have run. Clicks and taps then hand back the next activity
 * intent that ShadowApplication recorded, or null when none was started.
 */
package com.example.markdownnotes.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the launcher's part for one placed widget: it places the widget, resizes it, clicks its
 * views, binds its list to the factory of the widget's RemoteViewsService and taps list rows.
 * Each click returns the activity it started.
 */
internal class WidgetHost(private val provider: Class<out AppWidgetProvider>, layout: Int) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(app)
    val id = shadowOf(manager).createWidget(provider, layout)
    /**
     * A getter rather than a stored view, so each access reflects the latest update the provider
     * pushed.
     */
    val view: View get() = shadowOf(manager).getViewFor(id)

    fun text(viewId: Int): String = view.requireViewById<TextView>(viewId).text.toString()

    /**
     * Stores only the minimum width and height. It then sends the options-changed broadcast
     * explicitly to the provider class, so its size handling runs as if a launcher had resized the
     * widget.
     */
    fun resize(width: Int, height: Int) {
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
        }
        manager.updateAppWidgetOptions(id, options)
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options)
        )
        idle()
    }

    /**
     * Clicking fires the view's pending intent. When that intent is a broadcast rather than an
     * activity, as with refresh, the result is null.
     */
    fun click(viewId: Int): Intent? {
        view.requireViewById<View>(viewId).performClick()
        return started()
    }

    /** The rows, as the launcher lays them out, of the list bound to the service's factory. */
    fun list(listId: Int, service: Class<out RemoteViewsService>): ListView {
        // The factory gets an empty Intent and one onCreate call before its count and rows are
        // read.
        val factory = Robolectric.setupService(service).onGetViewFactory(Intent())
        factory.onCreate()
        val list = view.requireViewById<ListView>(listId)
        // Each row's RemoteViews is flagged as a collection child before inflation, so the list's
        // click template and the row's fill-in intent combine on a tap.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int): Any? = null
            override fun getItemId(position: Int) = factory.getItemId(position)
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                factory.getViewAt(position).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, parent)
        }
        // Lays the list out at 600 by 3000 so that every row becomes a child view; texts() and
        // tap() read only laid-out children.
        list.measure(exactly(600), exactly(3000))
        list.layout(0, 0, 600, 3000)
        return list
    }

    fun tap(list: ListView, position: Int): Intent? {
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        return started()
    }

    private fun started(): Intent? {
        idle()
        // Takes the next started activity off the shadow's queue, so each intent is returned once.
        return shadowOf(app).nextStartedActivity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
}

/**
 * Reads the given TextView from each laid-out row, in order; this relies on the layout done in
 * list().
 */
internal fun ListView.texts(viewId: Int): List<String> =
    (0 until childCount).map { getChildAt(it).requireViewById<TextView>(viewId).text.toString() }

/**
 * Copies every extra into a map so a whole set of extras can be compared in one assertEquals; an
 * Intent without extras gives an empty map.
 */
internal fun Intent.extrasMap(): Map<String, Any?> = extras?.let { b -> b.keySet().associateWith { b.get(it) } } ?: emptyMap()
