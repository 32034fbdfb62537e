/*
 * Books, replaces and cancels one wake-up alarm per reminder prompt through AlarmManager, aimed at
 * ReminderReceiver. Each alarm is identified by a PendingIntent built from the prompt id, so
 * schedule and cancel with the same id act on the same alarm. schedule always cancels first, so
 * repeated calls replace the alarm instead of adding another.
 */
package com.example.markdownnotes.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object ReminderScheduler {
    const val ACTION_REMINDER = "com.example.markdownnotes.REMINDER"
    const val EXTRA_ID = "reminder_prompt_id"

    fun rescheduleAll(context: Context) {
        val store = ReminderStore(context)
        store.prompts().forEach { prompt ->
            val template = store.getTemplate(prompt.templateId) ?: return@forEach
            schedule(context, prompt, template)
        }
    }

    fun schedule(context: Context, prompt: ReminderPrompt, template: ReminderTemplate) {
        cancel(context, prompt.id)
        if (!prompt.enabled) return
        // If nextTriggerMillis returns null, the prompt stays cancelled with no new alarm.
        val next = nextTriggerMillis(template) ?: return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = pendingIntent(context, prompt.id)
        try {
            // The exact alarm is used only on Android 12 and later when the system grants it;
            // otherwise, or if a SecurityException is thrown, the inexact idle-allowed call is
            // used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pendingIntent)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pendingIntent)
            }
        } catch (e: SecurityException) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pendingIntent)
        }
    }

    fun cancel(context: Context, promptId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent(context, promptId))
    }

    private fun pendingIntent(context: Context, promptId: String): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_REMINDER
            addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            putExtra(EXTRA_ID, promptId)
        }
        // The request code and the action together with the extra decide which PendingIntent is
        // matched; FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
        return PendingIntent.getBroadcast(
            context,
            promptId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
