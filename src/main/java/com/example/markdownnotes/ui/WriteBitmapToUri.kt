/*
 * Saves a bitmap as PNG to a content URI via the content resolver, returning true only when the
 * stream opened, the bitmap encoded and nothing threw.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.OutputStream

internal suspend fun writeBitmapToUri(context: Context, uri: Uri, bitmap: Bitmap): Boolean {
    return runCatching {
        context.contentResolver.openOutputStream(uri)?.use { output: OutputStream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
    }.getOrNull() == true
}
