/*
 * Adapts a nullable editor text state to the magnifier bar, which always gets a non-null value,
 * and turns its dismiss action into a focus and keyboard teardown.
 */
package com.example.markdownnotes.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

// Magnifier bar content: edits the note text and, on dismiss, drops editor focus
// and hides the keyboard.
internal class EditorMagnifierContent(
    private val editorValue: MutableState<TextFieldValue?>,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val editorFocused: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // A null editorValue is shown as an empty TextFieldValue. Edits write back into the same
        // state holder, so the first change replaces null with real content. Both lambdas are
        // remembered, so they keep a stable identity across recompositions until their keys
        // change.
        EditorMagnifierBar(
            value = editorValue.value ?: TextFieldValue(""),
            onChange = remember(editorValue) {
                { v: TextFieldValue -> editorValue.value = v }
            },
            onClose = remember(keyboard, focusManager) {
                {
                    // The focus flag is cleared before the keyboard and focus calls run. Hiding
                    // the keyboard is skipped when there is no controller.
                    editorFocused.value = false
                    keyboard?.hide()
                    focusManager.clearFocus()
                }
            },
        )
    }

}
