/*
 * Helpers for a note editor screen that work on Compose state objects passed in by the caller and
 * own no state themselves. Text changes go through editorValue. recordEdit, tableApplyResult and
 * rewriteApplyResult push the prior value onto an undo stack capped at 80 entries and clear the
 * redo stack, while undoEdit and redoEdit move values between the two stacks. saveNow, the URI
 * handlers and seekTo launch their work on the given scope, so side effects happen after the call
 * returns. goToMatch steps through search hits and mirrors the current hit into the editor
 * selection.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.ui.markdown.MarkdownBlock
import com.example.markdownnotes.ui.markdown.blockIndexForLine
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun saveNow(
    scope: CoroutineScope,
    editorValue: MutableState<TextFieldValue?>,
    savedContent: MutableState<String>,
    repository: NoteRepository,
    notePath: String,
    onNoteChanged: () -> Unit,
    context: Context,
    saveState: MutableState<SaveState>,
) {
    // Nothing is saved without an editor value, and unchanged text skips the launch. savedContent
    // is set only after repository.save returns, so if save throws, the text still counts as
    // unsaved.
    val text = editorValue.value?.text ?: return
    if (text == savedContent.value) return
    scope.launch {
        repository.save(notePath, text)
        savedContent.value = text
        saveState.value = SaveState.SAVED
        onNoteChanged()
        Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
    }
}

private fun goToMatch(
    matches: List<IntRange>,
    showEditor: Boolean,
    activeMatch: MutableIntState,
    editorValue: MutableState<TextFieldValue?>,
    editorFocus: FocusRequester,
    delta: Int,
) {
    if (matches.isEmpty()) return
    // Wraps both ways. With 5 matches, index 0 and delta -1 gives ((-1 % 5) + 5) % 5 = 4, and
    // index 4 with delta 1 gives 0. The extra + size offsets Kotlin's negative remainder.
    activeMatch.intValue = ((activeMatch.intValue + delta) % matches.size + matches.size) % matches.size
    // 编辑器可见时，把选区移到当前命中处
    if (showEditor) {
        val r = matches[activeMatch.intValue]
        // IntRange.last is inclusive, so one is added to get TextRange's exclusive end.
        editorValue.value = editorValue.value?.copy(selection = TextRange(r.first, r.last + 1))
        // runCatching swallows a failed focus request, and the index and selection are already
        // updated.
        runCatching { editorFocus.requestFocus() }
    }
}

private fun openSearch(
    searchVisible: MutableState<Boolean>,
    searchQuery: MutableState<String>,
) {
    searchVisible.value = true
    // Every opening starts from an empty query.
    searchQuery.value = ""
}

private fun onExportUri(
    scope: CoroutineScope,
    editorValue: MutableState<TextFieldValue?>,
    context: Context,
    uri: Uri?,
) {
    // A null uri exports nothing. A missing editor value exports an empty string.
    if (uri == null) return
    val text = editorValue.value?.text ?: ""
    scope.launch { exportNoteFile(context, uri, text) }
}

private fun onImageExportUri(
    scope: CoroutineScope,
    editorValue: MutableState<TextFieldValue?>,
    context: Context,
    uri: Uri?,
) {
    if (uri == null) return
    // Same rule as onExportUri: no uri, no export, and empty text when there is no editor value.
    val text = editorValue.value?.text ?: ""
    scope.launch { imageExportFile(context, text, uri) }
}

private fun onImagePicked(
    scope: CoroutineScope,
    repository: NoteRepository,
    context: Context,
    onNoteChanged: () -> Unit,
    editorValue: MutableState<TextFieldValue?>,
    uri: Uri?,
) {
    // No upload starts without a uri. editorValue is handed on to the upload routine.
    if (uri == null) return
    scope.launch { imagePickerUpload(repository, uri, context, onNoteChanged, editorValue) }
}

/** 按源码字符串的逻辑行比例定位；同步滚动时两侧都跳转，否则只跳转当前面板。 */
private fun seekTo(
    content: String,
    lineHeightPx: Float,
    editorScroll: ScrollState,
    blocks: List<MarkdownBlock>,
    scope: CoroutineScope,
    syncScroll: Boolean,
    previewListState: LazyListState,
    activePane: MutableState<Pane>,
    fraction: Float,
) {
    // For "a\nb\nc" there are 3 lines, and fraction 0.5 gives round(0.5 × 2) = 1, the second line.
    // Empty content still counts as one line, so targetLine is 0.
    val totalLines = (content.count { it == '\n' } + 1).coerceAtLeast(1)
    val targetLine = (fraction.coerceIn(0f, 1f) * (totalLines - 1)).roundToInt()
    // 编辑器滚动：按行高×行号近似像素偏移
    val editorTarget = (targetLine * lineHeightPx)
        .toInt()
        .coerceIn(0, editorScroll.maxValue)
    // 预览滚动：目标行对应的块索引
    val previewIndex = blockIndexForLine(blocks, targetLine)
    scope.launch {
        // The pane is checked when the coroutine runs, not when seekTo is called.
        if (syncScroll) {
            editorScroll.scrollTo(editorTarget)
            previewListState.scrollToItem(previewIndex)
        } else if (activePane.value == Pane.EDITOR) {
            editorScroll.scrollTo(editorTarget)
        } else {
            previewListState.scrollToItem(previewIndex)
        }
    }
}

/** 记录一次编辑到撤销栈（相同文本不记录）。 */
private fun recordEdit(
    undoStack: SnapshotStateList<TextFieldValue>,
    redoStack: SnapshotStateList<TextFieldValue>,
    editorValue: MutableState<TextFieldValue?>,
    newValue: TextFieldValue,
) {
    val old = editorValue.value
    // Only text changes touch the stacks. Selection-only updates replace editorValue without
    // recording, so undo skips cursor moves.
    if (old != null && old.text != newValue.text) {
        // If the top entry already has this text, old is not pushed again.
        if (undoStack.lastOrNull()?.text != old.text) {
            undoStack.add(old)
            // Past 80 entries the oldest is dropped.
            if (undoStack.size > 80) undoStack.removeAt(0)
        }
        redoStack.clear()
    }
    editorValue.value = newValue
}

private fun undoEdit(
    undoStack: SnapshotStateList<TextFieldValue>,
    redoStack: SnapshotStateList<TextFieldValue>,
    editorValue: MutableState<TextFieldValue?>,
) {
    // Stops with no change if there is no editor value or the stack is empty. The current value
    // goes onto the opposite stack, so the step can be reversed.
    val current = editorValue.value ?: return
    val previous = undoStack.removeLastOrNull() ?: return
    redoStack.add(current)
    editorValue.value = previous
}

private fun redoEdit(
    redoStack: SnapshotStateList<TextFieldValue>,
    undoStack: SnapshotStateList<TextFieldValue>,
    editorValue: MutableState<TextFieldValue?>,
) {
    val current = editorValue.value ?: return
    val next = redoStack.removeLastOrNull() ?: return
    undoStack.add(current)
    editorValue.value = next
}

/** 用表格的 Markdown 替换原表格所在行，没有有效原表格时插入到光标所在行。 */
private fun tableApplyResult(
    undoStack: SnapshotStateList<TextFieldValue>,
    redoStack: SnapshotStateList<TextFieldValue>,
    editorValue: MutableState<TextFieldValue?>,
    tableOpen: MutableState<Boolean>,
    data: MarkdownTableData,
    markdown: String,
) {
    val current = editorValue.value
    if (current != null) {
        val lines = current.text.split('\n').toMutableList()
        val newLines = markdown.lines()
        val start: Int
        // The old range is replaced only when it lies inside the current lines. For example,
        // startLine 2 and endLine 4 remove three lines at index 2, and the new lines are inserted
        // there.
        if (data.startLine >= 0 && data.endLine >= data.startLine && data.endLine < lines.size) {
            start = data.startLine
            val endExclusive = data.endLine + 1
            repeat(endExclusive - start) { lines.removeAt(start) }
            lines.addAll(start, newLines)
        } else {
            // The cursor line is the number of newlines before the selection start. In
            // "ab\ncd\nefg" at offset 7 that is 2, so the table goes before the third line.
            val beforeCursor = current.text.substring(0, current.selection.start.coerceIn(0, current.text.length))
            val cursorLine = beforeCursor.count { it == '\n' }.coerceIn(0, lines.size)
            start = cursorLine
            lines.addAll(cursorLine, newLines)
        }
        val updated = lines.joinToString("\n")
        // 光标放到表格第一行的开头
        var cursorOffset = 0
        // Each earlier line adds its length plus one newline. With "ab" and "cd" before start, the
        // offset is 6.
        for (line in lines.take(start)) {
            cursorOffset += line.length + 1
        }
        // Unlike recordEdit, this always pushes, even when the text is unchanged.
        undoStack.add(current)
        if (undoStack.size > 80) undoStack.removeAt(0)
        redoStack.clear()
        editorValue.value = current.copy(
            text = updated,
            selection = TextRange(cursorOffset.coerceIn(0, updated.length)),
        )
    }
    // The dialog flag is cleared even when there is no editor value.
    tableOpen.value = false
}

private fun rewriteApplyResult(
    undoStack: SnapshotStateList<TextFieldValue>,
    redoStack: SnapshotStateList<TextFieldValue>,
    editorValue: MutableState<TextFieldValue?>,
    rewriteStart: MutableIntState,
    rewriteEnd: MutableIntState,
    rewriteOpen: MutableState<Boolean>,
    newText: String,
) {
    val current = editorValue.value
    if (current != null) {
        // Clamping keeps the substrings in bounds. With text length 10, start 4 and end 20, s is 4
        // and e is 10, so the tail is replaced.
        val s = rewriteStart.intValue.coerceIn(0, current.text.length)
        val e = rewriteEnd.intValue.coerceIn(s, current.text.length)
        val newFull = current.text.substring(0, s) + newText + current.text.substring(e)
        undoStack.add(current)
        if (undoStack.size > 80) undoStack.removeAt(0)
        redoStack.clear()
        // The inserted text is left selected.
        editorValue.value = current.copy(
            text = newFull,
            selection = TextRange(s, s + newText.length),
        )
    }
    rewriteOpen.value = false
}
