/*
 * Provides the note editor's formatting toolbar, the text edits its actions perform on a
 * TextFieldValue, and a minimap drawing routine. The toolbar only reports which MarkdownAction was
 * tapped; a caller passes that action and the current value to applyMarkdownAction and keeps the
 * returned value. Every edit reads the selection through min and max, so a backward selection
 * behaves like a forward one. Each edit replaces the selected range and returns a copy with a new
 * selection. The minimap stacks pre-laid-out lines at a fixed line height and places a viewport
 * box according to scroll progress.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.material3.ColorScheme
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlin.text.endsWith
import kotlin.text.isBlank
import kotlin.text.replaceRange
import kotlin.text.startsWith

// Draws the scaled-down text lines, then the viewport indicator with its outline.
private fun DrawScope.DocumentMinimap(
    contentHeightPx: Float,
    viewportFraction: Float,
    scrollProgress: Float,
    colorScheme: ColorScheme,
    layouts: List<TextLayoutResult>,
    lineHeightPx: Float
) {
    // A zero or negative content height draws nothing at all, neither the lines nor the indicator.
    if (contentHeightPx <= 0f) return
    // The clip crops a last line that starts inside the content height but would spill below it.
    clipRect(right = size.width, bottom = contentHeightPx) {
        layouts.forEachIndexed { index, layout ->
            val lineTop = index * lineHeightPx
            // Lines whose top falls at or below the content height are skipped instead of being
            // drawn into the clipped-away area.
            if (lineTop < contentHeightPx) {
                drawText(
                    textLayoutResult = layout,
                    topLeft = Offset(2.dp.toPx(), lineTop),
                    alpha = 0.8f
                )
            }
        }
    }

    // The lower bound is capped at contentHeightPx because coerceIn throws when its minimum
    // exceeds its maximum. Example: a height of 200 with a fraction of 0.25 gives an indicator
    // height of 50.
    val indicatorHeight = (contentHeightPx * viewportFraction)
        .coerceIn(6.dp.toPx().coerceAtMost(contentHeightPx), contentHeightPx)
    // Progress moves the box only within the free space. Continuing the example, a progress of 0.5
    // gives (200 - 50) * 0.5 = 75.
    val indicatorOffset = (contentHeightPx - indicatorHeight) * scrollProgress
    drawRect(
        color = colorScheme.primary.copy(alpha = 0.08f),
        topLeft = Offset(0f, indicatorOffset),
        size = Size(size.width, indicatorHeight)
    )
    // The outline is drawn after the translucent fill so that it stays on top of the fill.
    drawRect(
        color = colorScheme.primary.copy(alpha = 0.32f),
        topLeft = Offset(0f, indicatorOffset),
        size = Size(size.width, indicatorHeight),
        style = Stroke(width = 1.dp.toPx())
    )
}

@Composable
internal fun FormattingToolbar(onAction: (MarkdownAction) -> Unit) {
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The toolbar has one button per enum entry, in declaration order, and each button
            // reports its own entry.
            MarkdownAction.entries.forEach { action ->
                TextButton(
                    onClick = { onAction(action) },
                    modifier = Modifier.height(34.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    ),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The visible label next to the icon already names the action, so the icon
                        // has no description of its own.
                        Icon(action.icon, contentDescription = null, modifier = Modifier.size(16.dp))
                        Text(action.label, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}

internal fun applyMarkdownAction(
    value: TextFieldValue,
    action: MarkdownAction
): TextFieldValue = when (action) {
    MarkdownAction.HEADING1 -> value.toggleLinePrefix("# ")
    MarkdownAction.HEADING2 -> value.toggleLinePrefix("## ")
    MarkdownAction.BOLD -> value.wrapSelection("**", "**")
    MarkdownAction.ITALIC -> value.wrapSelection("*", "*")
    MarkdownAction.STRIKE -> value.wrapSelection("~~", "~~")
    MarkdownAction.CODE -> value.wrapSelection("`", "`")
    // The fences include newlines so that they sit on their own lines around the selected text.
    MarkdownAction.CODE_BLOCK -> value.wrapSelection("\n```\n", "\n```\n")
    MarkdownAction.QUOTE -> value.toggleLinePrefix("> ")
    MarkdownAction.BULLET -> value.toggleLinePrefix("- ")
    MarkdownAction.NUMBERED -> value.toggleLinePrefix("1. ")
    MarkdownAction.CHECK -> value.toggleLinePrefix("- [ ] ")
    MarkdownAction.DIVIDER -> value.insertText(tr("\n\n---\n\n"))
    MarkdownAction.LINK -> value.insertLink()
    // IMAGE and TABLE return the value unchanged in this function.
    MarkdownAction.IMAGE -> value
    MarkdownAction.TABLE -> value
}

internal fun TextFieldValue.insertImage(relativePath: String): TextFieldValue {
    val selectionStart = selection.min
    val selectionEnd = selection.max
    val beforeSelection = text.substring(0, selectionStart)
    val afterSelection = text.substring(selectionEnd)
    // The leading separator puts a blank line before the image unless the image starts the text or
    // one is already there. Example: with "ab" before the cursor, the separator is "\n\n".
    val leadingSeparator = when {
        beforeSelection.isEmpty() -> ""
        beforeSelection.endsWith("\n\n") -> ""
        beforeSelection.endsWith("\n") -> "\n"
        else -> "\n\n"
    }
    val trailingSeparator = when {
        // With nothing after the cursor, only one newline is appended. Otherwise the image is
        // followed by enough newlines to make a blank line.
        afterSelection.isEmpty() -> "\n"
        afterSelection.startsWith("\n\n") -> ""
        afterSelection.startsWith("\n") -> "\n"
        else -> "\n\n"
    }
    val inserted = "$leadingSeparator![图片]($relativePath)$trailingSeparator"
    val nextText = text.replaceRange(selectionStart, selectionEnd, inserted)
    return copy(
        text = nextText,
        selection = TextRange(selectionStart + inserted.length)
    )
}

private fun TextFieldValue.wrapSelection(prefix: String, suffix: String): TextFieldValue {
    val start = selection.min
    val end = selection.max
    val selected = text.substring(start, end)
    val replacement = prefix + selected + suffix
    val nextText = text.replaceRange(start, end, replacement)
    // An empty selection leaves the caret between the markers; for example, "**" inserted at 3
    // puts the caret at 5. Otherwise the caret goes after the suffix; for example, "abc" selected
    // from 0 to 3 gives 0+2+3+2 = 7.
    val cursor = if (selected.isEmpty()) start + prefix.length else start + prefix.length + selected.length + suffix.length
    return copy(text = nextText, selection = TextRange(cursor))
}

private fun TextFieldValue.insertText(value: String): TextFieldValue {
    val start = selection.min
    val end = selection.max
    val nextText = text.replaceRange(start, end, value)
    // The caret is placed after the inserted text.
    return copy(text = nextText, selection = TextRange(start + value.length))
}

private fun TextFieldValue.insertLink(): TextFieldValue {
    val start = selection.min
    val end = selection.max
    val selected = text.substring(start, end)
    // A selection made only of whitespace counts as blank and is replaced by the template.
    return if (selected.isBlank()) {
        val template = "[链接文字](https://)"
        copy(
            text = text.replaceRange(start, end, template),
            selection = TextRange(start + 1, start + 5)
        )
    } else {
        val replacement = "[$selected](https://)"
        copy(
            text = text.replaceRange(start, end, replacement),
            selection = TextRange(start + replacement.length)
        )
    }
}
