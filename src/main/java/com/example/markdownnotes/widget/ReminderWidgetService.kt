/*
 * Hands the reminder widget's list its rows: the host binds this service through the adapter
 * intent that ReminderWidgetProvider sets, and gets a ReminderWidgetFactory.
 */
package com.example.markdownnotes.widget

import android.content.Intent
import android.widget.RemoteViewsService

class ReminderWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = ReminderWidgetFactory(applicationContext)
}
