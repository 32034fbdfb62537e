/*
 * Renders an enlarged view of the line holding the cursor, for use inside a text editor. From a
 * TextFieldValue it works out the cursor's line, its column and the lines just before and after
 * it. It draws the current line large with the character under the cursor tinted, and draws the
 * neighbouring lines smaller and dimmed above and below it. A LaunchedEffect measures the current
 * line and scrolls it sideways so the cursor column sits near the middle of the band, using the
 * band width that onSizeChanged records. The arrow buttons pass the position and a direction to
 * helper functions together with onChange, and the close button calls onClose.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Magnifier bar: shows the current line enlarged between its previous and next
 * lines, with buttons to move the cursor by line or by character and to close the bar.
 */
@Composable
private fun EditorMagnifierBar(
    value: TextFieldValue,
    onChange: (TextFieldValue) -> Unit,
    onClose: () -> Unit
) {
    val text = value.text
    // Only the selection start is used, so with a range selected the bar follows its left end.
    val cursor = value.selection.start.coerceIn(0, text.length)
    // Offset of the start of the cursor's line.
    val lineStart = text.lastIndexOf('\n', (cursor - 1).coerceAtLeast(0))
        .let { if (it < 0 || cursor == 0) 0 else it + 1 }
    // A trailing newline yields an empty last element, so a cursor placed after the final newline
    // still maps to a real, empty line.
    val lines = text.split('\n')
    // The line index is the number of newlines before the line start; for "ab\ncd" with cursor 4,
    // lineStart is 3, lineIdx is 1 and col is 1.
    val lineIdx = text.substring(0, lineStart).count { it == '\n' }
    val currentLine = lines.getOrElse(lineIdx) { "" }
    // These are null on the first and last lines, which drops the dimmed row above or below
    // instead of showing a blank one.
    val prevLine = lines.getOrNull(lineIdx - 1)
    val nextLine = lines.getOrNull(lineIdx + 1)
    val col = (cursor - lineStart).coerceIn(0, currentLine.length)

    // Monospace style for the magnified line.
    val lineStyle = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = 20.sp,
        lineHeight = 26.sp,
        color = MaterialTheme.colorScheme.onSurface
    )

    // Horizontal clamp: when the current line is longer than the strip, scroll so the
    // cursor column stays roughly centered as you edit/navigate.
    val hScroll = androidx.compose.foundation.rememberScrollState()
    // The measurer turns the cursor column into a pixel x, because in pixels the column only has
    // meaning after text layout.
    val measurer = androidx.compose.ui.text.rememberTextMeasurer()
    // Holds the width of the lines column in pixels and stays 0 until the first layout, so the
    // first pass scrolls to x itself.
    var bandPx by remember { mutableStateOf(0) }
    // Keyed on column, line, band width and content, so it re-centres after any cursor move,
    // resize or edit of this line.
    androidx.compose.runtime.LaunchedEffect(col, lineIdx, bandPx, currentLine) {
        // An empty line is measured as one space so the layout is never empty; col is 0 in that
        // case.
        val displayLen = currentLine.ifEmpty { " " }
        val layout = measurer.measure(
            androidx.compose.ui.text.AnnotatedString(displayLen),
            lineStyle
        )
        // An offset equal to the line length gives the x just past the last character, so a cursor
        // at the end of the line still centres.
        val x = layout.getHorizontalPosition(col.coerceAtMost(currentLine.length), usePrimaryDirection = true)
        // Half the band is subtracted so x lands mid-strip; x=600 with bandPx=400 gives target
        // 400, and starts near the line begin clamp to 0.
        val target = (x - bandPx / 2).toInt().coerceAtLeast(0)
        hScroll.scrollTo(target)
    }

    // Chrome-less full-width magnifier band (no Card/border, just a subtle tint).
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, tonalElevation = 4.dp) {
            // Sits below the status bar at a fixed 96dp, enough for the two small neighbour lines
            // and the large current line.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(96.dp)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // ==== Magnifier lines (weighted, so the buttons keep their width) ====
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .onSizeChanged { bandPx = it.width },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The neighbour lines are clipped, not scrolled, so they always show from
                    // their first character even while the current line is scrolled.
                    prevLine?.let { l ->
                        Text(
                            text = l.ifEmpty { " " },
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                            style = lineStyle.copy(fontSize = 15.sp, lineHeight = 20.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Clip
                        )
                    }
                    // Only the current line scrolls horizontally; the LaunchedEffect above
                    // keeps the edit point centered.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(hScroll),
                        verticalAlignment = androidx.compose.ui.Alignment.Top
                    ) {
                        // The single character at col is tinted to mark where the cursor sits.
                        val annotated = androidx.compose.ui.text.buildAnnotatedString {
                            append(currentLine.ifEmpty { " " })
                            // Nothing is tinted when the cursor is at the end of the line or the
                            // line is empty, since no character lies at col.
                            if (currentLine.isNotEmpty() && col < currentLine.length) {
                                addStyle(
                                    androidx.compose.ui.text.SpanStyle(
                                        background = MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
                                    ),
                                    start = col,
                                    end = col + 1
                                )
                            }
                        }
                        // softWrap is off so a long line stays one row wider than the band, which
                        // is what gives horizontalScroll something to scroll.
                        Text(text = annotated, style = lineStyle, maxLines = 1, softWrap = false)
                    }
                    // Styled the same as the previous line, so the current line stands out between
                    // the two.
                    nextLine?.let { l ->
                        Text(
                            text = l.ifEmpty { " " },
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                            style = lineStyle.copy(fontSize = 15.sp, lineHeight = 20.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Clip
                        )
                    }
                }

                // ==== Right-aligned arrow + cursor-step buttons ====
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Line up/down, cursor left/right
                    IconButton(
                        onClick = { editorMagnifierBarMoveLine(lineIdx, lines, col, text, onChange, value, -1) },
                        modifier = Modifier.size(34.dp)
                    ) { Icon(Icons.Filled.KeyboardArrowUp, "上一行", Modifier.size(18.dp)) }
                    // The line buttons pass the line index, the split lines and the column, with
                    // -1 for up and +1 for down.
                    IconButton(
                        onClick = { editorMagnifierBarMoveLine(lineIdx, lines, col, text, onChange, value, 1) },
                        modifier = Modifier.size(34.dp)
                    ) { Icon(Icons.Filled.KeyboardArrowDown, "下一行", Modifier.size(18.dp)) }
                    // The character buttons pass the raw cursor offset instead of the line and
                    // column.
                    IconButton(
                        onClick = { editorMagnifierBarMoveCursor(cursor, text, onChange, value, -1) },
                        modifier = Modifier.size(34.dp)
                    ) { Icon(Icons.Filled.KeyboardArrowLeft, "左移光标", Modifier.size(18.dp)) }
                    IconButton(
                        onClick = { editorMagnifierBarMoveCursor(cursor, text, onChange, value, 1) },
                        modifier = Modifier.size(34.dp)
                    ) { Icon(Icons.Filled.KeyboardArrowRight, "右移光标", Modifier.size(18.dp)) }
                    // Closing is left to the caller through onClose; the bar does not hide itself.
                    IconButton(
                        onClick = { onClose() },
                        modifier = Modifier.size(36.dp)
                    ) { Icon(Icons.Filled.Close, "关闭", Modifier.size(18.dp)) }
                }
            }
    }
}
