/*
 * Maps a preview block index to an editor pixel offset from the block's start line and scrolls the
 * editor there.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.ScrollState
import com.example.markdownnotes.ui.markdown.MarkdownBlock
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

internal class EditorScrollCollector(
    private val blocks: List<MarkdownBlock>,
    private val lineHeightPx: Float,
    private val editorScroll: ScrollState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val line = blocks.getOrNull(value)?.startLine ?: 0
        val target = (line * lineHeightPx).toInt()
        // With lineHeightPx 20 and startLine 12 the target is 240; an editor at 250 differs by
        // only 10, so it stays put.
        if (abs(editorScroll.value - target) > lineHeightPx) {
            editorScroll.scrollTo(target)
        }
    }
}
