/*
 * Runs on the IO dispatcher and decodes the picked image from the content resolver. It shrinks the
 * image so its longest edge is at most MAX_EDGE pixels and writes it as a JPEG at quality 86 under
 * filesDir/ai_images, named with a random UUID. Any exception thrown along the way is caught by
 * runCatching and returned as null.
 */
package com.example.markdownnotes.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports a picked photo into app-private storage as a downscaled JPEG and
 * returns its absolute path, or null if it can't be read or saved.
 */
object AiImageStore {
    suspend fun import(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
        runCatching {
            // If the stream can't be opened or the bytes don't decode, the whole import returns
            // null.
            val original = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it)
            } ?: return@runCatching null
            // A 4000×3000 photo gives scale 0.4 and becomes 1600×1200. Images that are already
            // small get scale 1 and are kept unchanged. coerceAtLeast(1) prevents a division by
            // zero.
            val scale = min(1f, MAX_EDGE.toFloat() / max(original.width, original.height).coerceAtLeast(1))
            val bitmap = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    original,
                    (original.width * scale).toInt().coerceAtLeast(1),
                    (original.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
            } else {
                original
            }
            val dir = File(context.filesDir, "ai_images").apply { mkdirs() }
            val file = File(dir, "${UUID.randomUUID()}.jpg")
            FileOutputStream(file).use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 86, output)
            }
            // The scaled copy is recycled only when it is a separate bitmap, and this happens only
            // after compression has finished.
            if (bitmap !== original) bitmap.recycle()
            original.recycle()
            file.absolutePath
        }.getOrNull()
    }

    private const val MAX_EDGE = 1600
}
