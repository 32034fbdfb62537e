/*
 * Turns editor scroll offsets into a markdown line, finds the block holding it, and scrolls the
 * preview list to that block.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.lazy.LazyListState
import com.example.markdownnotes.ui.markdown.MarkdownBlock
import com.example.markdownnotes.ui.markdown.blockIndexForLine
import kotlinx.coroutines.flow.FlowCollector

internal class PreviewScrollCollector(
    private val lineHeightPx: Float,
    private val blocks: List<MarkdownBlock>,
    private val previewListState: LazyListState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val line = (value / lineHeightPx).toInt().coerceAtLeast(0)
        val targetIndex = blockIndexForLine(blocks, line)
        // Skipping the scroll when already there avoids redundant scroll calls.
        if (previewListState.firstVisibleItemIndex != targetIndex) {
            previewListState.scrollToItem(targetIndex)
        }
    }
}
