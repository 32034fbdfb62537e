/*
 * Runs a low-priority foreground service that keeps reminder alarms booked in the background.
 * startIfNeeded starts it only while the background setting is on and at least one enabled prompt
 * has an existing template, and stops it otherwise. Each start command posts the ongoing
 * notification and reschedules every prompt through ReminderScheduler. START_STICKY lets the
 * system recreate the service after it is killed, which runs the rescheduling again.
 */
package com.example.markdownnotes.reminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.example.markdownnotes.MainActivity
import com.example.markdownnotes.R

class ReminderService : Service() {

    companion object {
        private const val CHANNEL_ID = "reminder_service_v2"
        fun startIfNeeded(context: Context) {
            if (!ReminderSettings.backgroundServiceEnabled(context)) {
                stop(context)
                return
            }
            val store = ReminderStore(context)
            // Templates are mapped by id so each prompt's template check is a lookup, not a scan
            // of the list.
            val templateMap = store.templates().associateBy { it.id }
            val hasActive = store.prompts().any { it.enabled && templateMap.containsKey(it.templateId) }
            if (hasActive) {
                // Any exception from starting the foreground service is swallowed, so the service
                // may simply not be running afterward.
                runCatching {
                    ContextCompat.startForegroundService(context, Intent(context, ReminderService::class.java))
                }
            } else {
                context.stopService(Intent(context, ReminderService::class.java))
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ReminderService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        // A service started through startForegroundService must call startForeground promptly, so
        // this runs on create and again on every start command.
        startForegroundCompat()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundCompat()
        ReminderScheduler.rescheduleAll(this)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Deletes the channel with the older id so that only the current channel remains
            // listed in the system settings.
            manager.deleteNotificationChannel("reminder_service")
            // A channel's sound and importance can't be changed by the app once it exists, so the
            // channel is only built when it is absent.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "提醒服务",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "保持提醒闹钟在后台可用"
                    setShowBadge(false)
                    setSound(null, null)
                    enableVibration(false)
                }
                manager.createNotificationChannel(channel)
            }
        }
        val openIntent = Intent(this, MainActivity::class.java).apply {
            putExtra("open_todo", true)
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            5101,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("速记提醒")
            .setContentText("保持待做提醒在后台可用")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
        try {
            // The same id is used for every call, so repeated starts update one ongoing
            // notification.
            startForeground(5101, notification)
        } catch (_: Exception) {
        }
    }
}
