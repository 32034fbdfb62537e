/*
 * Hands the sticky-note widget's list its rows: the host binds this service through the adapter
 * intent that StickyWidgetProvider sets, and gets a StickyWidgetFactory.
 */
package com.example.markdownnotes.widget

import android.content.Intent
import android.widget.RemoteViewsService

class StickyWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = StickyWidgetFactory(applicationContext)
}
