/*
 * Shows a text field for AI prompts with a collapse button and a send button. The draft text and
 * the focus flag live in MutableStates owned by the caller, so the caller can read them and reset
 * them. Focus changes on the field set the flag, and the flag decides whether the collapse button
 * is shown. Collapsing and sending both hide the keyboard and clear focus. Sending also trims the
 * draft, passes it to onSendAi and empties the field.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.R

@Composable
internal fun EmptyContentPaneInputRow(
    draftState: MutableState<String>,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    onSendAi: (String) -> Unit,
    aiFocusedState: MutableState<Boolean>,
) {
    // These delegates read and write the caller's states directly, so changes made here or by the
    // caller both trigger recomposition.
    var draft by draftState
    var aiFocused by aiFocusedState
    Row(
        modifier =
            Modifier
                .padding(
                    start = 14.dp,
                    top = 4.dp,
                    end = 4.dp,
                    bottom = 4.dp,
                ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // weight(1f) gives the field the width left over after the buttons. maxLines caps its
        // height at four lines, and Alignment.Bottom keeps the buttons on its bottom edge as it
        // grows.
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            modifier =
                Modifier
                    .weight(1f)
                    .onFocusChanged { aiFocused = it.isFocused },
            placeholder = { Text(stringResource(R.string.drawer_ai_input_hint)) },
            shape = RoundedCornerShape(14.dp),
            maxLines = 4,
        )
        // Collapse button, only shown while the input has focus
        if (aiFocused) {
            // The flag is reset by hand before focus is cleared, so the button goes away even when
            // no focus event arrives.
            IconButton(
                onClick = {
                    aiFocused = false
                    keyboard?.hide()
                    focusManager.clearFocus()
                },
                modifier = Modifier.size(40.dp),
            ) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null)
            }
        }
        // A whitespace-only draft such as "   " counts as blank and disables send, and the click
        // handler checks the trimmed text again.
        val canSend = draft.isNotBlank()
        IconButton(
            onClick = {
                val trimmed = draft.trim()
                if (trimmed.isNotEmpty()) {
                    // Only trimmed text is sent, so "  hi \n" becomes "hi". The callback runs
                    // before the draft is emptied.
                    onSendAi(trimmed)
                    draft = ""
                    aiFocused = false
                    // Clearing focus here also removes the collapse button on the next
                    // recomposition.
                    keyboard?.hide()
                    focusManager.clearFocus()
                }
            },
            modifier = Modifier.size(48.dp),
            enabled = canSend,
        ) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
        }
    }
}
