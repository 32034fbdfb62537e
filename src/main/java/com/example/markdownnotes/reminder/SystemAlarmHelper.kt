/*
 * Fills in alarms in the system clock app through AlarmClock.ACTION_SET_ALARM. A single prompt
 * opens the clock app at its next trigger for the user to confirm. A batch sets its alarms without
 * showing the clock app: one per time of day, repeating on the template's weekdays (every day for
 * daily ones); a dates template rings once at its next trigger, since the clock app can't hold
 * future dates.
 */
package com.example.markdownnotes.reminder

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import java.util.Calendar

object SystemAlarmHelper {

    /** False when no clock app answers, or when the prompt has no next trigger. */
    fun create(context: Context, template: ReminderTemplate, prompt: ReminderPrompt): Boolean {
        val next = nextTriggerMillis(template) ?: return false
        return start(context, alarmIntent(template, prompt, next.clock(), null, skipUi = false))
    }

    /** Returns how many alarms the clock app took. */
    fun createBatch(context: Context, items: List<Pair<ReminderTemplate, ReminderPrompt>>): Int {
        var count = 0
        for ((template, prompt) in items) {
            val days = when (template.repeat) {
                ReminderRepeat.DAILY -> (Calendar.SUNDAY..Calendar.SATURDAY).toList()
                ReminderRepeat.WEEKLY -> template.weekDays.distinct().sorted()
                ReminderRepeat.DATES -> null
            }
            val intents = if (days == null) {
                listOfNotNull(nextTriggerMillis(template)?.let { alarmIntent(template, prompt, it.clock(), null, skipUi = true) })
            } else if (days.isEmpty()) {
                emptyList()
            } else {
                clockTimes(template).map { clock ->
                    val (hour, minute) = clock.split(':').map { it.toInt() }
                    alarmIntent(template, prompt, hour to minute, days, skipUi = true)
                }
            }
            count += intents.count { start(context, it) }
        }
        return count
    }

    private fun alarmIntent(
        template: ReminderTemplate,
        prompt: ReminderPrompt,
        clock: Pair<Int, Int>,
        days: List<Int>?,
        skipUi: Boolean
    ): Intent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
        putExtra(AlarmClock.EXTRA_HOUR, clock.first)
        putExtra(AlarmClock.EXTRA_MINUTES, clock.second)
        putExtra(AlarmClock.EXTRA_MESSAGE, "${template.category}·${prompt.content}")
        putExtra(AlarmClock.EXTRA_SKIP_UI, skipUi)
        // The clock app takes Calendar.DAY_OF_WEEK values, as weekDays holds them.
        if (days != null) putIntegerArrayListExtra(AlarmClock.EXTRA_DAYS, ArrayList(days))
    }

    private fun start(context: Context, intent: Intent): Boolean = try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }

    private fun Long.clock(): Pair<Int, Int> {
        val calendar = Calendar.getInstance().apply { timeInMillis = this@clock }
        return calendar.get(Calendar.HOUR_OF_DAY) to calendar.get(Calendar.MINUTE)
    }
}
