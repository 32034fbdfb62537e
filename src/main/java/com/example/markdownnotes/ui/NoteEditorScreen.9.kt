/*
 * Holds cursor-movement helpers for a text editor and a stateless search bar for finding text
 * within a note. Each helper computes a new cursor offset, copies the caller's TextFieldValue with
 * a collapsed selection at that offset, and passes it to onChange, so the caller owns and stores
 * the editor state. The search bar keeps no state of its own: the query, match count, active index
 * and every action come from the caller, which also supplies the FocusRequester used to focus the
 * query field.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Moves the cursor by delta characters, clamped to the text bounds.
private fun moveCursor(
    selection: Int,
    text: String,
    value: TextFieldValue,
    onChange: (TextFieldValue) -> Unit,
    delta: Int
) {
    // Clamping keeps the offset valid at either end, e.g. selection 3 with delta -5 gives 0, and
    // selection 8 with delta 4 in an 10-character text gives 10.
    val target = (selection + delta).coerceIn(0, text.length)
    onChange(value.copy(selection = TextRange(target)))
}

// Moves the cursor to the neighbouring line, keeping the column where the target line is long enough.
private fun moveLine(
    lineIndex: Int,
    lines: List<String>,
    column: Int,
    text: String,
    value: TextFieldValue,
    onChange: (TextFieldValue) -> Unit,
    delta: Int
) {
    // Lines must be non-empty, since coerceIn(0, -1) throws an IllegalArgumentException.
    val targetLine = (lineIndex + delta).coerceIn(0, lines.lastIndex)
    // Returns without calling onChange when already on the first or last line, so the cursor does
    // not move.
    if (targetLine == lineIndex) return
    // Adds one separator character after each earlier line, so offsets match text split on
    // single-character line breaks. For example, lines ["ab", "cdef"] give the second line a start
    // of 3.
    val targetStart = lines.take(targetLine).sumOf { it.length + 1 }
    // A shorter target line pulls the cursor to that line's end. Continuing the example, column 2
    // on "cdef" stays 2, so the target is 5.
    val targetColumn = column.coerceAtMost(lines[targetLine].length)
    val target = (targetStart + targetColumn).coerceIn(0, text.length)
    onChange(value.copy(selection = TextRange(target)))
}

@Composable
private fun EditorSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    matchCount: Int,
    activeIndex: Int,
    focusRequester: FocusRequester,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSearchAll: () -> Unit,
    onClose: () -> Unit
) {
    Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 2.dp, end = 4.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The field takes the space left over by the buttons through weight. The keyboard's
            // search action calls onNext, the same as the down arrow.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 10.dp)
                    .focusRequester(focusRequester),
                singleLine = true,
                textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onNext() }),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn under the input only while the query is empty.
                        if (query.isEmpty()) {
                            Text("Search", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        inner()
                    }
                }
            )
            // The active index is zero-based and is shown one-based, so index 0 of 4 matches reads
            // "1/4". With no matches the counter reads "0/0".
            Text(
                text = if (matchCount == 0) "0/0" else "${activeIndex + 1}/$matchCount",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // The previous and next buttons are disabled when there are no matches. "All" and the
            // close button always stay enabled.
            IconButton(onClick = onPrevious, enabled = matchCount > 0, modifier = Modifier.size(34.dp)) {
                Icon(Icons.Filled.KeyboardArrowUp, "Previous")
            }
            IconButton(onClick = onNext, enabled = matchCount > 0, modifier = Modifier.size(34.dp)) {
                Icon(Icons.Filled.KeyboardArrowDown, "Next")
            }
            TextButton(
                onClick = onSearchAll,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Text("All", maxLines = 1)
            }
            IconButton(onClick = onClose, modifier = Modifier.size(34.dp)) {
                Icon(Icons.Filled.Close, "Close")
            }
        }
    }
}
