/*
 * Builds the hint bar shown during box-selection mode and two helpers that rebuild markdown source
 * from parsed blocks and count the lines that source spans. For any block type it does not count
 * directly, blockLineCount counts the newlines in blockPlainText's output, so the two must agree
 * on how each block form is laid out.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.ui.markdown.MarkdownBlock

// Hint bar shown while box-selection mode is active, with a button to leave the mode.
@Composable
private fun SelectionHintBar(onCancel: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.primaryContainer) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight of 1f lets the hint take all width left over, so the button stays at the
            // end of the row even though the arrangement is Start.
            Text(
                text = tr("框选模式：在编辑区或预览区拖动，松手后点「添加到 AI」"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall
            )
            // Leaving the mode is left to the caller through onCancel.
            TextButton(onClick = onCancel) { Text(tr("完成")) }
        }
    }
}

// Turns a parsed block back into its markdown source form.
private fun blockPlainText(block: MarkdownBlock): String = when (block) {
    is MarkdownBlock.Heading -> "#".repeat(block.level) + " " + block.text
    is MarkdownBlock.Paragraph -> block.text
    is MarkdownBlock.Quote -> block.text.lineSequence().joinToString("\n") { "> $it" }
    is MarkdownBlock.Bullet -> "- ${block.text}"
    is MarkdownBlock.Numbered -> "${block.marker} ${block.text}"
    is MarkdownBlock.CheckItem -> "- [${if (block.checked) "x" else " "}] ${block.text}"
    is MarkdownBlock.Code -> block.code
    is MarkdownBlock.Divider -> "---"
    is MarkdownBlock.Image -> "![${block.alt}](${block.source})"
    is MarkdownBlock.Table -> buildString {
        // With headers A and B this writes "| A | B |".
        append("| "); append(block.headers.joinToString(" | ")); append(" |")
        // Every header is replaced by "---" so the separator has the same column count, as in "|
        // --- | --- |".
        append("\n| "); append(block.headers.joinToString(" | ") { "---" }); append(" |")
        // Each row starts on a new line with no trailing newline, so two rows give four lines in
        // all, matching rows.size + 2 in blockLineCount.
        block.rows.forEach { row -> append("\n| "); append(row.joinToString(" | ")); append(" |") }
    }
}

// Number of source lines a block occupies; tables add a header and a separator line.
private fun blockLineCount(block: MarkdownBlock): Int = when (block) {
    is MarkdownBlock.Code -> block.code.count { it == '\n' } + 1
    is MarkdownBlock.Table -> block.rows.size + 2
    is MarkdownBlock.Divider -> 1
    is MarkdownBlock.Heading -> 1
    is MarkdownBlock.Image -> 1
    else -> blockPlainText(block).count { it == '\n' } + 1
}
