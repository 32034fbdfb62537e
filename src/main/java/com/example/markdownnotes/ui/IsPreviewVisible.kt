/*
 * Returns true only when the first visible index is past the target and both viewport offsets are
 * positive.
 */
package com.example.markdownnotes.ui

internal suspend fun isPreviewVisible(previewTarget: Int, previewMetrics: Triple<Int, Int, Int>): Boolean {
    val (firstVisibleItemIndex, viewportStartOffset, viewportEndOffset) = previewMetrics
        return firstVisibleItemIndex > previewTarget &&
            viewportStartOffset > 0 &&
            viewportEndOffset > 0
}
