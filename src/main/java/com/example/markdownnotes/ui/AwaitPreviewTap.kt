/*
 * Sets the shared pane state to preview when a pointer goes down, and keeps doing so until the
 * enclosing pointer-input coroutine is cancelled.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// Switches to the preview pane on every press, even one already consumed by a child.
internal suspend fun PointerInputScope.awaitPreviewTap(
    activePane: MutableState<Pane>,
) {
    // Each pass waits for all pointers to lift before starting again, so one press writes the
    // state only once.
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        activePane.value = Pane.PREVIEW
    }
}
