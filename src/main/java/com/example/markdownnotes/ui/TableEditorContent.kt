/*
 * Renders a dialog body for editing a Markdown table whose headers and rows live in two
 * MutableState lists owned by the caller. Toolbar buttons grow or shrink those lists, and text
 * fields replace one header or cell at a time. Every change assigns a fresh list, so Compose
 * recomposes the grid. Saving packs the current lists into a MarkdownTableData, builds Markdown
 * text with buildMarkdown and passes both to onApply; cancelling only calls onDismiss.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own: the caller owns headersState and rowsState, so every edit lands
 * directly in the caller's state.
 */
@Composable
internal fun TableEditorContent(
    initial: MarkdownTableData?,
    headersState: MutableState<List<String>>,
    rowsState: MutableState<List<List<String>>>,
    onApply: (MarkdownTableData, String) -> Unit,
    onDismiss: () -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(tr("表格编辑器"), style = MaterialTheme.typography.titleLarge)
        Text(
            tr("编辑表头和单元格；保存后会插入或替换光标所在的 Markdown 表格。"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(modifier = Modifier.height(10.dp))

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Appends a default header numbered from the new column count (three headers give 列4)
            // and an empty cell to every row, so each row keeps one cell per header.
            TextButton(onClick = {
                headersState.value = headersState.value + "列${headersState.value.size + 1}"
                rowsState.value = rowsState.value.map { it + "" }
            }) { Text("+ 列") }

            // At least one column always remains; the reduced count is handed to resizeColumns
            // together with both states.
            TextButton(onClick = {
                if (headersState.value.size > 1) resizeColumns(headersState, rowsState, headersState.value.size - 1)
            }) { Text("- 列") }

            // The new row gets one empty cell per current header, so it lines up with the header
            // row.
            TextButton(onClick = {
                rowsState.value = rowsState.value + listOf(List(headersState.value.size) { "" })
            }) { Text("+ 行") }

            // Removes the last row only while more than one exists, so this button never empties
            // the grid.
            TextButton(onClick = {
                if (rowsState.value.size > 1) {
                    rowsState.value = rowsState.value.dropLast(1)
                }
            }) { Text("- 行") }
        }

        Spacer(modifier = Modifier.height(4.dp))

        // Remembered so the scroll offsets persist while cell edits recompose the grid.
        val contentScroll = rememberScrollState()
        val horizontalScroll = rememberScrollState()

        // Caps the grid at 430dp tall and scrolls it both ways; because every field is fixed at
        // 130dp wide, a table with many columns overflows sideways instead of squeezing its
        // fields.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 430.dp)
                .verticalScroll(contentScroll)
                .horizontalScroll(horizontalScroll),
            contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Each header edit builds a new list with only index colIndex replaced, so the
                    // state write triggers recomposition.
                    headersState.value.forEachIndexed { colIndex, header ->
                        OutlinedTextField(
                            value = header,
                            onValueChange = { newValue ->
                                headersState.value = headersState.value.mapIndexed { i, old -> if (i == colIndex) newValue else old }
                            },
                            label = { headerLabel(colIndex) },
                            singleLine = true,
                            modifier = Modifier.width(130.dp)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))

                rowsState.value.forEachIndexed { rowIndex, row ->
                    Row(
                        modifier = Modifier.padding(bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Fields follow each row's own length, so a row whose size differs from
                        // the header count shows that many fields; edits go through updateCell
                        // with the row and column index.
                        row.forEachIndexed { colIndex, value ->
                            OutlinedTextField(
                                value = value,
                                onValueChange = { newValue -> updateCell(rowsState, rowIndex, colIndex, newValue) },
                                placeholder = { cellPlaceholder(rowIndex) },
                                singleLine = true,
                                modifier = Modifier.width(130.dp)
                            )
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.End
        ) {
            TextButton(onClick = onDismiss) { Text(tr("取消")) }
            // An existing table is copied so its other fields carry over with the edited headers
            // and rows; without one, a new MarkdownTableData gets -1 for its first two arguments.
            // The Markdown text is read from the same states at click time.
            TextButton(
                onClick = {
                    val data = initial?.copy(headers = headersState.value, rows = rowsState.value)
                        ?: MarkdownTableData(-1, -1, headersState.value, rowsState.value)
                    onApply(data, buildMarkdown(headersState, rowsState))
                }
            ) { saveLabel(initial) }
        }
    }
}
