/*
 * The table editor: a dialog that hosts TableEditorContent with its own header and row states,
 * the helpers that content calls, and findMarkdownTable, which reads the GFM table under the
 * cursor so the editor can open it for editing.
 */
package com.example.markdownnotes.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.markdownnotes.ui.markdown.MarkdownBlock

/** Starts from [initial] when the cursor sat in a table, otherwise from two empty rows of three columns. */
@Composable
fun TableEditorDialog(
    initial: MarkdownTableData?,
    onDismiss: () -> Unit,
    onApply: (MarkdownTableData, String) -> Unit,
) {
    val headersState = remember(initial) { mutableStateOf(initial?.headers ?: listOf("列1", "列2", "列3")) }
    val rowsState = remember(initial) {
        mutableStateOf(initial?.rows?.map { row -> List(headersState.value.size) { row.getOrElse(it) { "" } } }
            ?: List(2) { List(headersState.value.size) { "" } })
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
            TableEditorContent(initial, headersState, rowsState, onApply, onDismiss)
        }
    }
}

/** Keeps the first [count] columns, padding every row and the headers with empty cells. */
internal fun resizeColumns(headersState: MutableState<List<String>>, rowsState: MutableState<List<List<String>>>, count: Int) {
    headersState.value = List(count) { headersState.value.getOrElse(it) { "列${it + 1}" } }
    rowsState.value = rowsState.value.map { row -> List(count) { row.getOrElse(it) { "" } } }
}

@Composable
internal fun headerLabel(colIndex: Int) {
    Text(tr("表头") + " ${colIndex + 1}")
}

@Composable
internal fun cellPlaceholder(rowIndex: Int) {
    Text(tr("第 ${rowIndex + 1} 行"))
}

internal fun updateCell(rowsState: MutableState<List<List<String>>>, rowIndex: Int, colIndex: Int, value: String) {
    rowsState.value = rowsState.value.mapIndexed { r, row ->
        if (r != rowIndex) row else row.mapIndexed { c, old -> if (c == colIndex) value else old }
    }
}

/** GFM laid out as blockPlainText lays out a table: header, separator, then one line per row. */
internal fun buildMarkdown(headersState: MutableState<List<String>>, rowsState: MutableState<List<List<String>>>): String =
    blockPlainText(MarkdownBlock.Table(headersState.value, rowsState.value, 0))

@Composable
internal fun saveLabel(initial: MarkdownTableData?) {
    Text(if (initial == null) tr("插入表格") else tr("保存表格"))
}

/**
 * The table whose lines hold [offset], with 0-based inclusive start and end lines, or null when
 * the cursor is not inside a table that has a separator line under its header.
 */
fun findMarkdownTable(text: String, offset: Int): MarkdownTableData? {
    val lines = text.split('\n')
    val cursorLine = text.substring(0, offset.coerceIn(0, text.length)).count { it == '\n' }
    fun isRow(i: Int) = i in lines.indices && lines[i].contains('|') && lines[i].isNotBlank()
    if (!isRow(cursorLine)) return null
    var start = cursorLine
    while (isRow(start - 1)) start--
    var end = cursorLine
    while (isRow(end + 1)) end++
    val separator = Regex("^\\s*\\|?\\s*:?-+:?\\s*(\\|\\s*:?-+:?\\s*)*\\|?\\s*$")
    if (end - start < 1 || !separator.matches(lines[start + 1])) return null
    fun cells(line: String) = line.trim().removePrefix("|").removeSuffix("|").split('|').map { it.trim() }
    return MarkdownTableData(start, end, cells(lines[start]), (start + 2..end).map { cells(lines[it]) })
}
