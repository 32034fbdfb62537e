/*
 * Writes text to the given URI on Dispatchers.IO, then returns to the caller's dispatcher to show
 * a short toast saying whether the export succeeded.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.example.markdownnotes.util.writeTextToUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportText(
    context: Context,
    uri: Uri,
    text: String
) {
    val success = withContext(Dispatchers.IO) {
        writeTextToUri(context, uri, text)
    }
    Toast.makeText(
        context,
        if (success) "已导出 Markdown 文件" else "导出失败",
        Toast.LENGTH_SHORT
    ).show()
}
