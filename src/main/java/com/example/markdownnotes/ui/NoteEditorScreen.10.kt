/*
 * Renders a minimap of a note. The text is split into lines, and each line is measured as one line
 * of monospace text, with case-insensitive matches of the query given a translucent background.
 * The measured lines are drawn stacked at a computed line pitch. The scroll position and visible
 * share are read from the preview's LazyListState or from the editor's ScrollState, depending on
 * previewVisible, and together they place a tinted viewport rectangle. Touches and drags become a
 * fraction of the drawn content height passed to onSeek. The canvas size from onSizeChanged feeds
 * back through state to size the rows and the font.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

// Draws a scaled-down view of the note with its highlighted matches and scroll position.
@Composable
private fun DocumentMinimap(
    content: String,
    query: String?,
    highlightColor: Color,
    editorScroll: ScrollState,
    previewListState: LazyListState,
    previewVisible: Boolean,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MaterialTheme.colorScheme
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    var sizePx by remember { mutableStateOf(IntSize.Zero) }
    val lines = remember(content) { content.split('\n') }
    // In preview mode, progress is the first visible item index over the largest possible first
    // index. For example, 100 items with 20 visible and first index 40 gives 40/80 = 0.5. In
    // editor mode, progress is the pixel offset over maxValue.
    val scrollProgress = if (previewVisible) {
        val layout = previewListState.layoutInfo
        val total = layout.totalItemsCount
        val firstVisible = layout.visibleItemsInfo.firstOrNull()?.index ?: 0
        val visibleCount = layout.visibleItemsInfo.size
        // coerceAtLeast(1) keeps the divisor non-zero.
        val maxFirst = (total - visibleCount).coerceAtLeast(1)
        if (total == 0 || total <= visibleCount) 0f else (firstVisible.toFloat() / maxFirst).coerceIn(0f, 1f)
    } else if (editorScroll.maxValue > 0) {
        editorScroll.value.toFloat() / editorScroll.maxValue
    } else {
        0f
    }
    // This is the share of the document on screen, floored at 0.05 so the marker never shrinks
    // away. For example, a 500px viewport with maxValue 1500 gives 500/2000 = 0.25.
    val viewportFraction = if (previewVisible) {
        val layout = previewListState.layoutInfo
        val total = layout.totalItemsCount
        val visibleCount = layout.visibleItemsInfo.size
        if (total == 0 || visibleCount >= total) 1f else (visibleCount.toFloat() / total).coerceIn(0.05f, 1f)
    } else if (editorScroll.maxValue > 0) {
        (editorScroll.viewportSize.toFloat() / (editorScroll.maxValue + editorScroll.viewportSize)).coerceIn(0.05f, 1f)
    } else {
        1f
    }
    val naturalLineHeightPx = with(density) { 5.dp.toPx() }
    // Lines get 5dp each until their total would exceed the canvas height, after which they are
    // compressed to fit. For example, 400 lines at 5px need 2000px, so on a 1000px canvas the
    // content height is 1000 and each line gets 2.5px.
    val contentHeightPx = (lines.size * naturalLineHeightPx).coerceAtMost(sizePx.height.toFloat().coerceAtLeast(0f))
    // Because of the 0.8px floor, with very many lines the stacked rows run past contentHeightPx.
    val lineHeightPx = if (lines.isEmpty()) 0f else (contentHeightPx / lines.size).coerceAtLeast(0.8f)

    val layouts = remember(content, query, highlightColor, sizePx, naturalLineHeightPx) {
        if (sizePx.width <= 0 || sizePx.height <= 0 || lines.isEmpty()) {
            emptyList()
        } else {
            // The font size is 80% of the line pitch, clamped to 0.8 to 12 px before conversion to
            // sp.
            val fontSizeSp = with(density) { (lineHeightPx * 0.8f).coerceIn(0.8f, 12f).toSp() }
            val style = TextStyle(
                color = colors.onSurfaceVariant,
                fontSize = fontSizeSp,
                fontFamily = FontFamily.Monospace
            )
            lines.map { line ->
                val text = buildAnnotatedString {
                    if (query.isNullOrBlank()) {
                        append(line)
                    } else {
                        var pos = 0
                        // The scan runs left to right and appends the unmatched text, then the
                        // highlighted match. Since the query is non-blank here, pos always moves
                        // forward, so the loop ends.
                        while (pos < line.length) {
                            val match = line.indexOf(query, pos, ignoreCase = true)
                            if (match < 0) { append(line.substring(pos)); break }
                            append(line.substring(pos, match))
                            val end = (match + query.length).coerceAtMost(line.length)
                            withStyle(SpanStyle(background = highlightColor.copy(alpha = 0.75f))) {
                                append(line.substring(match, end))
                            }
                            pos = end
                        }
                    }
                }
                // Each line is laid out without wrapping and capped at the canvas width, so long
                // lines are cut with an ellipsis and never spill into the next row.
                textMeasurer.measure(
                    text = text,
                    style = style,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    constraints = Constraints(maxWidth = sizePx.width)
                )
            }
        }
    }

    // Keep the latest contentHeightPx readable from inside the long-lived pointerInput
    // coroutine without restarting the gesture loop when the content changes.
    val currentContentHeight by rememberUpdatedState(contentHeightPx)

    Canvas(
        modifier = modifier
            .background(colors.surfaceVariant.copy(alpha = 0.1f))
            .onSizeChanged { sizePx = it }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Seek to the touched position, then follow the drag.
                    val down = awaitFirstDown()
                    // The y position is divided by the content height, not the canvas height, so a
                    // touch below the drawn lines yields a value above 1, which onSeek receives
                    // unclamped.
                    if (currentContentHeight > 0f) onSeek(down.position.y / currentContentHeight)
                    drag(down.id) { change ->
                        if (currentContentHeight > 0f) onSeek(change.position.y / currentContentHeight)
                        change.consume()
                    }
                }
            }
    ) {
        layouts.forEachIndexed { index, layout ->
            drawText(layout, topLeft = Offset(0f, index * lineHeightPx))
        }
        // Marks the part of the document that is currently on screen.
        val viewportHeight = contentHeightPx * viewportFraction
        // The marker slides within the space its own height leaves. For example, content 1000 with
        // fraction 0.25 gives height 250, and progress 0.5 puts its top at 375.
        val viewportTop = (contentHeightPx - viewportHeight) * scrollProgress
        drawRect(
            color = colors.primary.copy(alpha = 0.2f),
            topLeft = Offset(0f, viewportTop),
            size = Size(size.width, viewportHeight)
        )
    }
}
