/*
 * Renders markdown to a bitmap, writes it to the Uri off the main thread, frees the bitmap and
 * toasts the outcome.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportImage(context: Context, markdown: String, uri: Uri) {
    // Any exception thrown while rendering becomes null here, so it takes the failure branch
    // below.
    val bitmap = runCatching { MarkdownImageExporter.render(context, markdown, 1080) }.getOrNull()
    if (bitmap == null) {
        Toast.makeText(context, "生成图片失败", Toast.LENGTH_SHORT).show()
        return
    }
    val saved = withContext(Dispatchers.IO) {
        writeBitmapToUri(context, uri, bitmap)
    }
    bitmap.recycle()
    Toast.makeText(context, if (saved) "已导出图片" else "保存图片失败", Toast.LENGTH_SHORT).show()
}
