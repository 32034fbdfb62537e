package com.example.markdownnotes.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.example.markdownnotes.ui.markdown.MarkdownBlock

private fun readEditorFocused(state: MutableState<Boolean>) = state.value
private fun writeEditorFocused(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readTopBarCollapsed(state: MutableState<Boolean>) = state.value
private fun writeTopBarCollapsed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readEditorValue(state: MutableState<TextFieldValue>) = state.value
private fun writeEditorValue(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }
private fun readSavedContent(state: MutableState<String>) = state.value
private fun writeSavedContent(state: MutableState<String>, value: String) { state.value = value }
private fun readLastEditorFraction(state: MutableState<Float>) = state.value
private fun writeLastEditorFraction(state: MutableState<Float>, value: Float) { state.value = value }
private fun readSaveState(state: MutableState<SaveState>) = state.value
private fun writeSaveState(state: MutableState<SaveState>, value: SaveState) { state.value = value }
private fun readMenuOpen(state: MutableState<Boolean>) = state.value
private fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readRenameOpen(state: MutableState<Boolean>) = state.value
private fun writeRenameOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readRenameText(state: MutableState<String>) = state.value
private fun writeRenameText(state: MutableState<String>, value: String) { state.value = value }
private fun readDeleteOpen(state: MutableState<Boolean>) = state.value
private fun writeDeleteOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readRewriteOpen(state: MutableState<Boolean>) = state.value
private fun writeRewriteOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readRewriteOriginal(state: MutableState<String>) = state.value
private fun writeRewriteOriginal(state: MutableState<String>, value: String) { state.value = value }
private fun readRewriteStart(state: MutableIntState) = state.intValue
private fun writeRewriteStart(state: MutableIntState, value: Int) { state.intValue = value }
private fun readRewriteEnd(state: MutableIntState) = state.intValue
private fun writeRewriteEnd(state: MutableIntState, value: Int) { state.intValue = value }
private fun readTableOpen(state: MutableState<Boolean>) = state.value
private fun writeTableOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readTableInitial(state: MutableState<MarkdownTableData?>) = state.value
private fun writeTableInitial(state: MutableState<MarkdownTableData?>, value: MarkdownTableData?) { state.value = value }
private fun readSearchVisible(state: MutableState<Boolean>) = state.value
private fun writeSearchVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSearchQuery(state: MutableState<String>) = state.value
private fun writeSearchQuery(state: MutableState<String>, value: String) { state.value = value }
private fun readActiveMatch(state: MutableIntState) = state.intValue
private fun writeActiveMatch(state: MutableIntState, value: Int) { state.intValue = value }
private fun readPendingInitialLine(state: MutableIntState) = state.intValue
private fun writePendingInitialLine(state: MutableIntState, value: Int) { state.intValue = value }
private fun readDraggingHandle(state: MutableState<Boolean>) = state.value
private fun writeDraggingHandle(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSelectionMode(state: MutableState<Boolean>) = state.value
private fun writeSelectionMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSelectionDraft(state: MutableState<AiSelection?>) = state.value
private fun writeSelectionDraft(state: MutableState<AiSelection?>, value: AiSelection?) { state.value = value }
private fun readPreviewSource(state: MutableState<String?>) = state.value
private fun writePreviewSource(state: MutableState<String?>, value: String?) { state.value = value }
private fun readActivePane(state: MutableState<Pane>) = state.value
private fun writeActivePane(state: MutableState<Pane>, value: Pane) { state.value = value }

/**
 * Toggles the markdown checkbox on [line] (0-based) between checked and unchecked
 * form. The rest of the line is left as it is and the selection is clamped to the
 * new text.
 */
private fun toggleCheckItem(editorValue: MutableState<TextFieldValue>, line: Int, check: Boolean) {
    val current = readEditorValue(editorValue) ?: return
    val parts = current.text.split('\n').toMutableList()
    if (line !in parts.indices) return
    val prefix = Regex("""^(\s*(?:[-*+]|(?:\d{1,9}|[A-Za-z])[.)])\s+)\[(?:[ xX])\]""")
        .find(parts[line]) ?: return
    val replacement = prefix.groupValues[1] + if (check) "[x]" else "[ ]"
    parts[line] = replacement + parts[line].substring(prefix.range.last + 1)
    val newText = parts.joinToString("\n")
    val s = current.selection
    writeEditorValue(editorValue, current.copy(
        text = newText,
        selection = TextRange(
            s.start.coerceAtMost(newText.length),
            s.end.coerceAtMost(newText.length)
        )
    ))
}

/**
 * Maps the source selection (in editor coordinates) to a 1-based line range.
 * The mapping is approximate: the scroll offset, top padding and [lineHeightPx]
 * turn pixel-y into a line index.
 */
private fun selectionFromEditor(
    content: String,
    editorScroll: ScrollState,
    editorTopPaddingPx: Float,
    lineHeightPx: Float,
    notePath: String,
    rect: Rect,
): AiSelection? {
    val sourceLines = content.split('\n')
    if (sourceLines.isEmpty()) return null
    val topPx = (rect.top + editorScroll.value - editorTopPaddingPx).coerceAtLeast(0f)
    val bottomPx = (rect.bottom + editorScroll.value - editorTopPaddingPx).coerceAtLeast(0f)
    val firstLine = (topPx / lineHeightPx).toInt().coerceIn(0, sourceLines.lastIndex)
    val lastLine = (bottomPx / lineHeightPx).toInt().coerceIn(firstLine, sourceLines.lastIndex)
    val text = sourceLines.subList(firstLine, lastLine + 1).joinToString("\n")
    if (text.isBlank()) return null
    return AiSelection(notePath, firstLine + 1, lastLine + 1, text, "")
}

/** Same idea but for the preview list — block-level granularity. */
private fun selectionFromPreview(
    listState: LazyListState,
    notePath: String,
    blocks: List<MarkdownBlock>,
    rect: Rect,
): AiSelection? {
    val visible = listState.layoutInfo.visibleItemsInfo
        .filter { it.offset.toFloat() < rect.bottom && (it.offset + it.size).toFloat() > rect.top }
    val touched = visible.mapNotNull { blocks.getOrNull(it.index) }
    if (touched.isEmpty()) return null
    val text = touched.joinToString("\n\n") { blockPlainText(it) }.trim()
    if (text.isBlank()) return null
    val startLine = touched.minOf { it.startLine }
    val endLine = touched.maxOf { it.startLine + blockLineCount(it) - 1 }
    return AiSelection(notePath, startLine + 1, endLine + 1, text, "")
}
