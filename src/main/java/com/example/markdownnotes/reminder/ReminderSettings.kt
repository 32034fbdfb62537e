/*
 * Reads and writes two reminder toggles, the background service and silent notifications, in the
 * app's private shared preferences; both read as true until they are first set.
 */
package com.example.markdownnotes.reminder

import android.content.Context
import android.content.SharedPreferences

object ReminderSettings {
    const val PREFS_NAME = "markdown_notes_prefs"
    const val KEY_BACKGROUND_SERVICE = "reminder_background_service"
    const val KEY_SILENT = "reminder_silent"

    fun backgroundServiceEnabled(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_BACKGROUND_SERVICE, true)
    }

    fun setBackgroundServiceEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_BACKGROUND_SERVICE, enabled).apply()
    }

    fun notificationsSilent(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_SILENT, true)
    }

    fun setNotificationsSilent(context: Context, silent: Boolean) {
        prefs(context).edit().putBoolean(KEY_SILENT, silent).apply()
        // Called after the write, so the channel setup runs against the updated preference.
        ReminderNotifier.ensureChannel(context)
    }

    /**
     * Uses the application context, so the preferences lookup holds no activity or service
     * context.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
