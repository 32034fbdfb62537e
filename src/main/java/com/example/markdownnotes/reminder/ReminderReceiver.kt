/*
 * Handles a fired reminder alarm. It finds the prompt by the id in the intent, shows its
 * notification and books the next alarm, and it stops quietly if anything is missing or disabled.
 */
package com.example.markdownnotes.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ReminderScheduler.ACTION_REMINDER) return
        val promptId = intent.getStringExtra(ReminderScheduler.EXTRA_ID) ?: return
        val store = ReminderStore(context)
        val prompt = store.getPrompt(promptId) ?: return
        if (!prompt.enabled) return
        val template = store.getTemplate(prompt.templateId) ?: return
        ReminderNotifier.show(context, prompt, template)
        // AlarmManager alarms fire once, so the next occurrence is only booked here, after this
        // one has fired.
        ReminderScheduler.schedule(context, prompt, template)
    }
}
