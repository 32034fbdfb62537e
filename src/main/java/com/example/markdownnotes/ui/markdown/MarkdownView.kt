/*
 * Renders a Markdown string as Compose UI by parsing it into MarkdownBlock values and sending each
 * block to its own composable. MarkdownView shows the blocks lazily in a LazyColumn and supports
 * search highlighting, checkbox toggling and images resolved against a base directory.
 * MarkdownColumn composes every block at once and leaves those features off. Both entry points
 * provide the highlight color through a composition local, which inline reads when it builds the
 * cached AnnotatedString for each text block. Images decode on the IO dispatcher, and each image
 * keeps its own loading, bitmap and full-screen state keyed by its source.
 */
package com.example.markdownnotes.ui.markdown

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A static local supplies the highlight color to inline. Its default matches MarkdownView's
 * highlightColor default, so a renderer composed outside either provider still finds a color.
 * Because it is static, providing a new value recomposes the whole subtree under the provider
 * instead of only the readers.
 */
private val LocalMarkdownHighlightColor = staticCompositionLocalOf { Color(0xFFFFF176) }

/**
 * Full note viewer. The caller can pass listState to keep or drive the scroll position. When
 * onToggleCheckItem is set, it receives a check item's startLine and the state that item should
 * switch to. When it is null, check items cannot be tapped. imageBaseDir is passed unchanged to
 * loadMarkdownBitmap for every image block. onLongPressBlock, when set, receives a long-pressed block.
 */
@Composable
fun MarkdownView(
    markdown: String,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    highlightQuery: String? = null,
    highlightColor: Color = Color(0xFFFFF176),
    onToggleCheckItem: ((Int, Boolean) -> Unit)? = null,
    imageBaseDir: File? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
    onLongPressBlock: ((MarkdownBlock) -> Unit)? = null
) {
    // Parsing is keyed on the markdown string, so recompositions with the same text reuse the
    // block list and any new text is parsed again.
    val blocks = remember(markdown) { parseMarkdown(markdown) }

    // When the text yields no blocks, a centered placeholder fills the available space. The early
    // return skips the providers and the LazyColumn, so listState is not attached to any list in
    // that case.
    if (blocks.isEmpty()) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "空文档",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        return
    }

    // Every inline call below reads this value, so the caller's highlightColor reaches all the
    // text blocks.
    CompositionLocalProvider(LocalMarkdownHighlightColor provides highlightColor) {
        // Wrapping the whole list lets a selection span several blocks rather than staying inside
        // one Text.
        SelectionContainer {
            LazyColumn(
                modifier = modifier,
                state = listState,
                contentPadding = contentPadding
            ) {
                // Each block becomes one lazy item, and blocks are composed only when they scroll
                // near the viewport.
                items(blocks) { block ->
                    // A press held past the long-press timeout hands the block to onLongPressBlock.
                    // The down is read even when a child such as an image consumed it, and a lift,
                    // a scroll or a consumed up ends the gesture first.
                    Box(if (onLongPressBlock == null) Modifier else Modifier.pointerInput(block) {
                        awaitEachGesture {
                            awaitFirstDown(requireUnconsumed = false)
                            val ended = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation(); true }
                            if (ended == null) onLongPressBlock(block)
                        }
                    }) {
                        MarkdownBlockRenderer(block, highlightQuery, onToggleCheckItem, imageBaseDir)
                    }
                }
            }
        }
    }
}

/**
 * Non-lazy renderer for places where a parent already scrolls or measures the content. It passes
 * no highlight query, no toggle callback and no image base directory.
 */
@Composable
fun MarkdownColumn(
    markdown: String,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp)
) {
    val blocks = remember(markdown) { parseMarkdown(markdown) }
    // Unlike MarkdownView, empty input draws nothing at all rather than showing a placeholder.
    if (blocks.isEmpty()) return

    // Uses the same fixed color as MarkdownView's default, because this entry point takes no
    // highlightColor parameter.
    CompositionLocalProvider(
        LocalMarkdownHighlightColor provides Color(0xFFFFF176)
    ) {
        SelectionContainer {
            Column(modifier = modifier.padding(contentPadding)) {
                // Every block is composed in one pass, so very long documents are not virtualized
                // here.
                blocks.forEach { block ->
                    MarkdownBlockRenderer(block, null, null, null)
                }
            }
        }
    }
}

/**
 * Sends one parsed block to the matching composable. Only text-bearing blocks receive the
 * highlight query, only check items receive the toggle callback, and only images receive the base
 * directory.
 */
@Composable
internal fun MarkdownBlockRenderer(
    block: MarkdownBlock,
    highlightQuery: String?,
    onToggleCheckItem: ((Int, Boolean) -> Unit)?,
    imageBaseDir: File?
) {
    when (block) {
        is MarkdownBlock.Heading -> HeadingBlock(block, highlightQuery)
        is MarkdownBlock.Paragraph -> ParagraphBlock(block, highlightQuery)
        is MarkdownBlock.Quote -> QuoteBlock(block, highlightQuery)
        is MarkdownBlock.Bullet -> BulletBlock(block, highlightQuery)
        is MarkdownBlock.Numbered -> NumberedBlock(block, highlightQuery)
        is MarkdownBlock.CheckItem -> CheckItemBlock(block, highlightQuery, onToggleCheckItem)
        is MarkdownBlock.Code -> {
            // The language is lowercased before matching, so "Mermaid" or "ECHARTS" still go to
            // the diagram renderers. A blank or unrecognized language falls through to the plain
            // CodeBlock.
            when (block.language.lowercase()) {
                "echarts", "chart" -> EChartBlock(block.code)
                "mermaid" -> MermaidBlock(block.code)
                else -> CodeBlock(block = block)
            }
        }
        is MarkdownBlock.Image -> MarkdownImageBlock(block = block, imageBaseDir = imageBaseDir)
        is MarkdownBlock.Table -> TableBlock(block = block)
        is MarkdownBlock.Divider -> HorizontalDivider(
            modifier = Modifier.padding(vertical = 10.dp),
            color = MaterialTheme.colorScheme.outlineVariant
        )
    }
}

@Composable
private fun HeadingBlock(block: MarkdownBlock.Heading, highlightQuery: String?) {
    // Levels 1 to 3 get explicit sizes with matching line heights. Level 4 and above use
    // titleMedium unchanged, so a level-5 heading renders as bold titleMedium.
    val style = when (block.level) {
        1 -> MaterialTheme.typography.headlineMedium.copy(fontSize = 26.sp, lineHeight = 34.sp)
        2 -> MaterialTheme.typography.headlineSmall.copy(fontSize = 22.sp, lineHeight = 30.sp)
        3 -> MaterialTheme.typography.titleLarge.copy(fontSize = 19.sp, lineHeight = 27.sp)
        else -> MaterialTheme.typography.titleMedium
    }
    // Levels 1 and 2 get 10dp of space above them and deeper levels get 4dp. Bold is applied on
    // top of every level's style.
    Text(
        text = inline(block.text, highlightQuery),
        modifier = Modifier.padding(top = if (block.level <= 2) 10.dp else 4.dp),
        style = style.copy(fontWeight = FontWeight.Bold),
        color = MaterialTheme.colorScheme.onSurface
    )
}

@Composable
private fun ParagraphBlock(block: MarkdownBlock.Paragraph, highlightQuery: String?) {
    Text(
        text = inline(block.text, highlightQuery),
        style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 26.sp),
        color = MaterialTheme.colorScheme.onSurface
    )
}

@Composable
private fun QuoteBlock(block: MarkdownBlock.Quote, highlightQuery: String?) {
    // IntrinsicSize.Min sizes the row to its tallest child, the text. That gives the bar's
    // fillMaxHeight a bounded height, so the bar spans exactly as many lines as the quote wraps
    // to.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.45f),
                    RoundedCornerShape(2.dp)
                )
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = inline(block.text, highlightQuery),
            style = MaterialTheme.typography.bodyLarge.copy(
                fontStyle = FontStyle.Italic,
                lineHeight = 26.sp
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * The indent grows by 16dp per depth, so depth 2 starts at 32dp. The fixed 18dp bullet column
 * keeps wrapped lines aligned under the first line's text.
 */
@Composable
private fun BulletBlock(block: MarkdownBlock.Bullet, highlightQuery: String?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (block.depth * 16).dp)
    ) {
        Text(
            text = "•",
            modifier = Modifier.width(18.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = inline(block.text, highlightQuery),
            style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 26.sp),
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
private fun NumberedBlock(block: MarkdownBlock.Numbered, highlightQuery: String?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (block.depth * 16).dp)
    ) {
        // The marker string comes from the parsed block as written. Its 26dp column is wider than
        // the bullet's so that markers such as "10." fit without shifting the text.
        Text(
            text = block.marker,
            modifier = Modifier.width(26.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = inline(block.text, highlightQuery),
            style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 26.sp),
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
private fun CheckItemBlock(
    block: MarkdownBlock.CheckItem,
    highlightQuery: String?,
    onToggle: ((Int, Boolean) -> Unit)?
) {
    // clickable comes before padding, so the tap target also covers the indented area to the left
    // of the box.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = onToggle != null) {
                // The callback receives the negated current state, so tapping a checked item sends
                // false. The row does not flip itself. It changes only when the caller updates the
                // markdown and the reparsed block carries the new checked value.
                onToggle?.invoke(block.startLine, !block.checked)
            }
            .padding(start = (block.depth * 16).dp)
    ) {
        Text(
            text = if (block.checked) "☑" else "☐",
            modifier = Modifier.width(24.dp),
            color = if (block.checked) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = inline(block.text, highlightQuery),
            style = MaterialTheme.typography.bodyLarge.copy(
                textDecoration = if (block.checked) TextDecoration.LineThrough else null,
                lineHeight = 26.sp
            ),
            color = if (block.checked) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        )
    }
}

/**
 * Shows fenced code as plain monospace text without inline formatting or search highlighting.
 */
@Composable
private fun CodeBlock(block: MarkdownBlock.Code) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // The label appears only for a non-blank language and is shown in upper case.
            if (block.language.isNotBlank()) {
                Text(
                    text = block.language.uppercase(),
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Horizontal scrolling keeps long code lines on one line instead of wrapping them.
            // Each block remembers its own scroll offset.
            Text(
                text = block.code,
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                style = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 20.sp
                )
            )
        }
    }
}

@Composable
private fun TableBlock(block: MarkdownBlock.Table) {
    val colors = MaterialTheme.colorScheme
    // The column count is the larger of the header count and the longest row, and is never below
    // 1. For example, 2 headers with rows of 3 and 1 cells give 3 columns. Missing cells render as
    // empty strings.
    val columnCount = maxOf(block.headers.size, block.rows.maxOfOrNull { it.size } ?: 0)
        .coerceAtLeast(1)

    // A table without headers renders nothing, even if it has rows.
    if (block.headers.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, colors.outlineVariant, RoundedCornerShape(8.dp))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .background(colors.surfaceVariant.copy(alpha = 0.7f))
        ) {
            // weight(1f) gives every column an equal share of the width, whatever its content
            // length.
            repeat(columnCount) { index ->
                TableCell(
                    text = block.headers.getOrElse(index) { "" },
                    header = true,
                    modifier = Modifier.weight(1f)
                )
                // A vertical divider is drawn between cells but not after the last one, so it
                // never doubles the outer border.
                if (index != columnCount - 1) TableDivider()
            }
        }
        HorizontalDivider(color = colors.outlineVariant)
        // Rows are separated by fainter lines than the header line. The last row has none, so the
        // rounded border closes the table.
        block.rows.forEachIndexed { rowIndex, row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
            ) {
                repeat(columnCount) { index ->
                    TableCell(
                        text = row.getOrElse(index) { "" },
                        header = false,
                        modifier = Modifier.weight(1f)
                    )
                    if (index != columnCount - 1) TableDivider()
                }
            }
            if (rowIndex != block.rows.lastIndex) {
                HorizontalDivider(color = colors.outlineVariant.copy(alpha = 0.5f))
            }
        }
    }
}

@Composable
private fun TableCell(text: String, header: Boolean, modifier: Modifier = Modifier) {
    // The query is always null here, so table cells never receive search highlighting, though
    // their inline Markdown is still styled.
    Text(
        text = inline(text, highlightQuery = null),
        modifier = modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        style = MaterialTheme.typography.bodySmall,
        fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal
    )
}

@Composable
private fun TableDivider() {
    // fillMaxHeight only gets a finite height because each table row is sized with
    // IntrinsicSize.Min.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(1.dp)
            .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    )
}

@Composable
private fun MarkdownImageBlock(block: MarkdownBlock.Image, imageBaseDir: File? = null) {
    val context = LocalContext.current
    // All three states are keyed on block.source, so a block that now points at a different source
    // starts with no bitmap, loading true and the dialog closed.
    var bitmap by remember(block.source) { mutableStateOf<Bitmap?>(null) }
    var loading by remember(block.source) { mutableStateOf(true) }
    var fullScreen by remember(block.source) { mutableStateOf(false) }

    // Decode off the main thread; the loading flag tells a pending load from a failed one.
    LaunchedEffect(block.source) {
        // The effect restarts only when the source changes, and a restart cancels the load still
        // running for the old source. A change to imageBaseDir alone does not trigger a reload.
        loading = true
        // A null result from loadMarkdownBitmap leaves bitmap empty. After loading turns false,
        // that null is shown as the failure message.
        bitmap = withContext(Dispatchers.IO) {
            loadMarkdownBitmap(context, block, imageBaseDir)
        }
        loading = false
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            // Copying the delegated state into a local lets the non-null check smart-cast it for
            // the Image call.
            val current = bitmap
            // A decoded bitmap takes priority, a pending load shows the spinner, and anything else
            // is treated as a failed load that shows the source.
            when {
                current != null -> {
                    // Tall images are capped at 420dp and scaled down with Fit. Only a decoded
                    // image can open the full-screen dialog, because the spinner and the failure
                    // box are not clickable.
                    Image(
                        bitmap = current.asImageBitmap(),
                        contentDescription = block.alt.ifBlank { "图片" },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 420.dp)
                            .clickable { fullScreen = true },
                        contentScale = ContentScale.Fit
                    )
                }
                loading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp
                        )
                    }
                }
                else -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "图片无法加载：${block.source}",
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
        // The alt text is shown as a caption under the image only when it is not blank. The
        // image's content description falls back to a fixed label when alt is blank.
        if (block.alt.isNotBlank()) {
            Text(
                text = block.alt,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    // The dialog requires a bitmap as well as the flag, so it cannot open over the spinner or the
    // failure message. Dismissing it only clears the flag and keeps the decoded bitmap.
    if (fullScreen && bitmap != null) {
        Dialog(onDismissRequest = { fullScreen = false }) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column {
                        // The delegated property cannot be smart-cast inside the dialog lambda, so
                        // it is read and null-checked again here.
                        bitmap?.let { current ->
                            Image(
                                bitmap = current.asImageBitmap(),
                                contentDescription = block.alt,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(20.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                        if (block.alt.isNotBlank()) {
                            Text(
                                text = block.alt,
                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun inline(text: String, highlightQuery: String?): AnnotatedString {
    val colors = MaterialTheme.colorScheme
    val highlight = LocalMarkdownHighlightColor.current
    return remember(
        text,
        colors.primary,
        colors.surfaceVariant,
        colors.onSurfaceVariant,
        highlightQuery,
        highlight
    ) {
        buildMarkdownInline(
            text,
            colors.primary,
            colors.surfaceVariant,
            colors.onSurfaceVariant,
            highlightQuery?.takeIf { it.isNotBlank() },
            highlight.copy(alpha = 0.45f)
        )
    }
}

/**
 * Decodes an image block's source, downsampled to at most 2048 px a side; callers run it off the
 * main thread. It reads content:// and file:// URIs and absolute paths as they are. A relative
 * path is tried against the note's folder and each folder above it up to filesDir, which covers
 * the library root (importImage) and filesDir (images/… from saveImage). Null when nothing decodes.
 */
internal fun loadMarkdownBitmap(context: Context, block: MarkdownBlock.Image, imageBaseDir: File?): Bitmap? {
    val source = block.source.trim()
    val open: () -> InputStream? = if (source.startsWith("content://")) {
        { context.contentResolver.openInputStream(Uri.parse(source)) }
    } else {
        val file = when {
            source.startsWith("file://") -> File(Uri.parse(source).path ?: return null)
            File(source).isAbsolute -> File(source)
            else -> (generateSequence(imageBaseDir) { dir -> dir.parentFile.takeIf { dir != context.filesDir } } + context.filesDir)
                .map { File(it, source) }
                .firstOrNull { it.isFile } ?: return null
        }
        { file.inputStream() }
    }
    return runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        open()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    }.getOrNull()
}
