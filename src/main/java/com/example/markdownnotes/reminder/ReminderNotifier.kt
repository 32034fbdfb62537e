/*
 * Posts a reminder notification on one of two channels, chosen by the user's silent setting.
 * ensureChannel deletes a legacy channel and creates the silent and loud channels once, because an
 * app cannot change a channel's sound or importance after creating it. show calls ensureChannel
 * first, checks the notification permission, builds a tap intent back to MainActivity and then
 * posts. The hash of each prompt's id is both the PendingIntent request code and the notification
 * id, so showing the same prompt again replaces its earlier notification.
 */
package com.example.markdownnotes.reminder

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.markdownnotes.MainActivity
import com.example.markdownnotes.R

object ReminderNotifier {
    private const val OLD_CHANNEL_ID = "reminder_todo"
    // 静音版：静音设置开启时使用，不响铃、不振动
    private const val SILENT_CHANNEL_ID = "reminder_todo_silent"
    // 铃声版：静音设置关闭时使用，响铃、振动
    private const val LOUD_CHANNEL_ID = "reminder_todo_loud"

    fun ensureChannel(context: Context) {
        // Channels exist only from Android 8.0; earlier versions rely on the builder's priority,
        // sound and vibration settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 删除旧通道
        manager.deleteNotificationChannel(OLD_CHANNEL_ID)

        // 创建静音渠道（不存在时）：低重要性，关闭声音/振动
        if (manager.getNotificationChannel(SILENT_CHANNEL_ID) == null) {
            // Created only when absent, so repeated calls keep any changes the user made to the
            // channel.
            val silent = NotificationChannel(
                SILENT_CHANNEL_ID,
                "待做提醒（静音）",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "到达设定时间时提醒，但不响铃、不振动、不主动亮屏"
                // A null sound removes the notification tone for this channel.
                setSound(null, null)
                enableVibration(false)
                setShowBadge(true)
            }
            manager.createNotificationChannel(silent)
        }

        // 创建铃声渠道（不存在时）：高重要性，开启振动
        if (manager.getNotificationChannel(LOUD_CHANNEL_ID) == null) {
            // No sound is set here, so this channel keeps the system default notification sound.
            val loud = NotificationChannel(
                LOUD_CHANNEL_ID,
                "待做提醒（响铃）",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "到达设定时间时响铃/振动提醒"
                enableVibration(true)
                setShowBadge(true)
            }
            manager.createNotificationChannel(loud)
        }
    }

    fun show(context: Context, prompt: ReminderPrompt, template: ReminderTemplate) {
        ensureChannel(context)
        // From Android 13, posting needs the runtime POST_NOTIFICATIONS grant; without it the
        // reminder is dropped without notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }
        // Read on every show, so toggling the setting affects the next notification without
        // recreating channels.
        val silent = ReminderSettings.notificationsSilent(context)
        val channelId = if (silent) SILENT_CHANNEL_ID else LOUD_CHANNEL_ID
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one;
            // NEW_TASK is needed when context is not an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_todo", true)
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of a pending intent with the same request code;
        // FLAG_IMMUTABLE is required from Android 12.
        val pending = PendingIntent.getActivity(
            context,
            prompt.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(template.category.ifBlank { "提示" })
            .setContentText(prompt.content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(prompt.content))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setOnlyAlertOnce(false)

        // Priority matters only below Android 8.0, where the channel importance does not apply;
        // setSilent also suppresses alerts for this one notification.
        if (silent) {
            builder
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSilent(true)
                .setSound(null)
                .setVibrate(null)
        } else {
            builder
                .setPriority(NotificationCompat.PRIORITY_HIGH)
        }

        NotificationManagerCompat.from(context).notify(prompt.id.hashCode(), builder.build())
    }
}
