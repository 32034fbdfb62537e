/*
 * Pointer-input handler that marks the editor as the active pane whenever a gesture starts on the
 * element it is attached to.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class EditorPaneTouchHandler(
    private val activePane: MutableState<Pane>,
) {
    // Any touch, even one already consumed, makes the editor the active pane.
    suspend operator fun PointerInputScope.invoke() {
      // Loops once per gesture, waiting for all pointers to lift before restarting, so the state
      // is written once per touch.
      awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        activePane.value = Pane.EDITOR
      }
    }
}
