/*
 * Holds the editor's gutter drawing and its collapsed top bar, plus read and write helpers for two
 * Compose state holders: a text width and a list of per-line top offsets. drawLineNumbers takes
 * those line tops in content pixels, subtracts the scroll offset and draws labels only for lines
 * near the viewport. CollapsedEditorTopBar only reports an expand request through its callback and
 * keeps no state of its own.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Reading value during composition or drawing registers a snapshot read, so a later write
 * recomposes or redraws that reader.
 */
private fun readTextWidth(textWidth: MutableState<Int>): Int {
    return textWidth.value
}

private fun writeTextWidth(textWidth: MutableState<Int>, value: Int) {
    textWidth.value = value
}

private fun readLayoutLineTops(layoutLineTops: MutableState<List<Float>>): List<Float> {
    return layoutLineTops.value
}

private fun writeLayoutLineTops(layoutLineTops: MutableState<List<Float>>, value: List<Float>) {
    layoutLineTops.value = value
}

// Draws right-aligned 1-based line numbers for the lines inside the scrolled viewport.
private fun drawLineNumbers(
    value: TextFieldValue,
    layoutLineTops: List<Float>,
    lineHeightPx: Float,
    scrollState: ScrollState,
    textMeasurer: TextMeasurer,
    lineNumberStyle: TextStyle,
    drawScope: DrawScope,
) {
    // Line count is newlines plus one, so empty text counts 1 line and "a\nb\n" counts 3.
    val content = value.text
    var totalLines = 1
    for (index in content.indices) {
        if (content[index] == '\n') {
            totalLines += 1
        }
    }
    // One line height of slack above the top edge keeps a partly scrolled-off line numbered.
    val verticalPadding = lineHeightPx

    // With lineHeight 40, scroll 100 and tops 0, 40, 80, the shifted tops are -100, -60 and -20,
    // so the first visible line is 2. If nothing matches, the -1 result becomes 0.
    val firstVisible = layoutLineTops.indexOfFirst { top ->
        top - scrollState.value > -verticalPadding
    }.coerceAtLeast(0)
    val lastVisibleIndex = layoutLineTops.indexOfLast { top ->
        top - scrollState.value < drawScope.size.height
    }
    // If no top lies above the bottom edge, including an empty list, drawing runs to the last text
    // line.
    val lastVisible = if (lastVisibleIndex >= 0) lastVisibleIndex else totalLines - 1

    // Clamping to the newline count skips extra layout entries. If first exceeds last, nothing is
    // drawn.
    for (line in firstVisible..minOf(lastVisible, totalLines - 1)) {
        // Lines without a measured top fall back to uniform spacing of line times lineHeightPx.
        val top = (layoutLineTops.getOrNull(line) ?: (line * lineHeightPx)) - scrollState.value
        val lineLabel = (line + 1).toString()
        val measured = textMeasurer.measure(
            text = lineLabel,
            style = lineNumberStyle,
        )
        // Right-aligns each label 8dp inside the gutter's right edge.
        drawScope.drawText(
            textLayoutResult = measured,
            topLeft = androidx.compose.ui.geometry.Offset(
                x = drawScope.size.width - measured.size.width - with(drawScope) { 8.dp.toPx() },
                y = top,
            ),
        )
    }
}

@Composable
private fun CollapsedEditorTopBar(onExpand: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 2.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(26.dp)
                .clickable(onClick = onExpand)
                .pointerInput(Unit) {
                    // Only a downward step over 36 px in a single drag event expands, and each
                    // such event calls onExpand again.
                    detectVerticalDragGestures { _, dragAmount ->
                        if (dragAmount > 36f) onExpand()
                    }
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = "\u5c55\u5f00\u9876\u680f",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(17.dp),
            )
            Text(
                text = tr("\u4e0b\u62c9\u5c55\u5f00\u9876\u680f"),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
