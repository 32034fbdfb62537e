/*
 * Saves the support poster from createDonationBitmap as a PNG into the shared pictures collection
 * through MediaStore and writeBitmapToUri, and tells the user in a toast whether it was saved.
 */
package com.example.markdownnotes.ui

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun launchDonateFlow(context: Context) {
    val name = "donate_${System.currentTimeMillis()}.png"
    val saved = withContext(Dispatchers.IO) {
        val bitmap = createDonationBitmap(context)
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val uri = runCatching {
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }.getOrNull()
        val ok = uri != null && writeBitmapToUri(context, uri, bitmap)
        bitmap.recycle()
        ok
    }
    val message = if (saved) "${tr("保存图片")}：${Environment.DIRECTORY_PICTURES}/$name" else "${tr("保存图片")} ✗"
    withContext(Dispatchers.Main) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
}
