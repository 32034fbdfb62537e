/*
 * Export helpers of the note editor. MarkdownImageExporter draws a note's parsed blocks onto one
 * tall bitmap with the platform text layout. NoteImageExporter shares such a bitmap through the
 * app's FileProvider, NotePrinting sends it page by page to the system print service, and
 * AppFileIntents opens the note's file in another app.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.FileProvider
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.ui.markdown.MarkdownBlock
import com.example.markdownnotes.ui.markdown.loadMarkdownBitmap
import com.example.markdownnotes.ui.markdown.parseMarkdown
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Authority of the FileProvider declared in the manifest with res/xml/file_paths.xml. */
internal fun fileProviderAuthority(context: Context) = context.packageName + ".fileprovider"

object MarkdownImageExporter {
    /** Renders [markdown] [widthPx] wide on white: headings large and bold, code monospace, images scaled to fit. */
    fun render(context: Context, markdown: String, widthPx: Int): Bitmap {
        val scale = widthPx / 1080f
        val margin = (48 * scale).toInt()
        val textWidth = (widthPx - 2 * margin).coerceAtLeast(1)
        val pieces = parseMarkdown(markdown).map { block ->
            if (block is MarkdownBlock.Image) {
                loadMarkdownBitmap(context, block, null) ?: layout(blockPlainText(block), textWidth, scale, block)
            } else {
                layout(blockPlainText(block), textWidth, scale, block)
            }
        }
        val gap = (20 * scale).toInt()
        val heights = pieces.map { piece ->
            when (piece) {
                is StaticLayout -> piece.height
                is Bitmap -> piece.height * textWidth / piece.width.coerceAtLeast(1)
                else -> 0
            }
        }
        val height = (2 * margin + heights.sum() + gap * (pieces.size - 1).coerceAtLeast(0)).coerceAtLeast(2 * margin + 1)
        val bitmap = Bitmap.createBitmap(widthPx, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        var top = margin
        pieces.forEachIndexed { index, piece ->
            when (piece) {
                is StaticLayout -> {
                    canvas.save()
                    canvas.translate(margin.toFloat(), top.toFloat())
                    piece.draw(canvas)
                    canvas.restore()
                }
                is Bitmap -> {
                    canvas.drawBitmap(piece, null, Rect(margin, top, margin + textWidth, top + heights[index]), Paint(Paint.FILTER_BITMAP_FLAG))
                    piece.recycle()
                }
            }
            top += heights[index] + gap
        }
        return bitmap
    }

    private fun layout(text: String, width: Int, scale: Float, block: MarkdownBlock): StaticLayout {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (block is MarkdownBlock.Quote) Color.DKGRAY else Color.BLACK
            textSize = 34f * scale
            when (block) {
                is MarkdownBlock.Heading -> {
                    textSize = (64f - 6f * block.level) * scale
                    typeface = Typeface.DEFAULT_BOLD
                }
                is MarkdownBlock.Code, is MarkdownBlock.Table -> typeface = Typeface.MONOSPACE
                else -> Unit
            }
        }
        val shown = if (block is MarkdownBlock.Heading) block.text else text
        return StaticLayout.Builder.obtain(shown, 0, shown.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1.25f)
            .build()
    }
}

object NoteImageExporter {
    /** The note as one long image, as wide as a 1080 px phone screen. */
    fun captureMarkdownBitmap(context: Context, markdown: String, fileName: String): Bitmap =
        MarkdownImageExporter.render(context, markdown, 1080)

    /** Writes the bitmap to cache/shared/<name>.png and offers it to the share sheet. */
    suspend fun shareBitmap(context: Context, bitmap: Bitmap, fileName: String) {
        val file = withContext(Dispatchers.IO) {
            File(context.cacheDir, "shared").apply { mkdirs() }.resolve(sanitizeFileName(fileName) + ".png").also { out ->
                FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        val uri = FileProvider.getUriForFile(context, fileProviderAuthority(context), file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, tr("分享为长图")))
    }
}

object NotePrinting {
    /** Prints the rendered note on A4 pages through the system print service. */
    fun print(context: Context, title: String, markdown: String) {
        val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        manager.print(title, NotePrintAdapter(context, title, markdown), PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
    }
}

/** Slices the note's bitmap into page-high strips, one per PDF page. */
private class NotePrintAdapter(
    private val context: Context,
    private val title: String,
    private val markdown: String,
) : PrintDocumentAdapter() {
    private var attributes: PrintAttributes? = null

    override fun onLayout(
        oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback, extras: Bundle?,
    ) {
        attributes = newAttributes
        val info = PrintDocumentInfo.Builder(sanitizeFileName(title) + ".pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .build()
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback,
    ) {
        val document = PrintedPdfDocument(context, attributes ?: PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
        try {
            val probe = document.startPage(0)
            val pageWidth = probe.canvas.width
            val pageHeight = probe.canvas.height
            val bitmap = MarkdownImageExporter.render(context, markdown, pageWidth * 2)
            val sliceHeight = pageHeight * 2
            var page = probe
            var index = 0
            while (index * sliceHeight < bitmap.height) {
                if (index > 0) page = document.startPage(index)
                val top = index * sliceHeight
                val bottom = minOf(bitmap.height, top + sliceHeight)
                page.canvas.drawBitmap(bitmap, Rect(0, top, bitmap.width, bottom), Rect(0, 0, pageWidth, (bottom - top) / 2), null)
                document.finishPage(page)
                index++
            }
            bitmap.recycle()
            FileOutputStream(destination.fileDescriptor).use { document.writeTo(it) }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            callback.onWriteFailed(e.message)
        } finally {
            document.close()
        }
    }
}

object AppFileIntents {
    /** A chooser for ACTION_VIEW on the note's file, readable and writable by the chosen app. */
    fun openFileIntent(context: Context, repository: NoteRepository, notePath: String): Intent {
        val uri: Uri = repository.contentUriFor(notePath)
            ?: FileProvider.getUriForFile(context, fileProviderAuthority(context), File(repository.notesDirFor(repository.currentLibrary), notePath))
        val type = when (notePath.substringAfterLast('.', "").lowercase()) {
            "html", "htm" -> "text/html"
            "md", "markdown" -> "text/markdown"
            else -> "text/plain"
        }
        val view = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return Intent.createChooser(view, tr("查看文件"))
    }
}
