/*
 * Fills the note editor's overflow dropdown with its actions: undo/redo, saving, Markdown and
 * image export, rename, delete, AI, selection rewrite, area-selection mode, orientation and
 * layout/settings. Every item closes the menu through menuOpen. Most items then either call a
 * helper or raise a flag (rename, delete, rewrite) for a dialog driven by the same shared state.
 * Undo and redo pass the stacks in swapped order so that one stack feeds the other.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import com.example.markdownnotes.data.NoteRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: every piece of editor, dialog and AI state comes in from the caller
 * as MutableState, MutableIntState or SnapshotStateList, so writes here reach the caller's UI.
 */
@Composable
internal fun ColumnScope.NoteEditorMenuContent(
    undoStack: SnapshotStateList<TextFieldValue>,
    editorValue: MutableState<TextFieldValue?>,
    redoStack: SnapshotStateList<TextFieldValue>,
    savedContent: MutableState<String>,
    scope: CoroutineScope,
    repository: NoteRepository,
    notePath: String,
    onNoteChanged: () -> Unit,
    context: Context,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    fileName: String,
    imageExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    onOpenAi: () -> Unit,
    onOpenLayout: () -> Unit,
    onOpenSettings: () -> Unit,
    menuOpen: MutableState<Boolean>,
    saveState: MutableState<SaveState>,
    renameText: MutableState<String>,
    renameOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
    rewriteOriginal: MutableState<String>,
    rewriteStart: MutableIntState,
    rewriteEnd: MutableIntState,
    rewriteOpen: MutableState<Boolean>,
    selectionMode: MutableState<Boolean>,
    selectionDraft: MutableState<AiSelection?>,
    isLandscape: Boolean
) {
    // Enabled only while undoStack has entries, and the read of the snapshot list makes the menu
    // recompose when the stack changes.
    DropdownMenuItem(
        text = { Text("Undo") },
        onClick = {
            menuOpen.value = false
            undoEdit(undoStack, redoStack, editorValue)
        },
        enabled = undoStack.isNotEmpty()
    )
    DropdownMenuItem(
        text = { Text("Redo") },
        onClick = {
            menuOpen.value = false
            redoEdit(redoStack, undoStack, editorValue)
        },
        enabled = redoStack.isNotEmpty()
    )
    // Runs the save with the caller's scope and reports progress through saveState.
    DropdownMenuItem(
        text = { Text("Save now") },
        onClick = {
            menuOpen.value = false
            saveNow(
                scope,
                editorValue,
                savedContent,
                repository,
                notePath,
                onNoteChanged,
                context,
                saveState
            )
        }
    )
    // The launcher gets a suggested name made from sanitizeFileName(fileName) plus ".md"; the
    // image item does the same with ".png".
    DropdownMenuItem(
        text = { Text("Export .md") },
        onClick = {
            menuOpen.value = false
            exportLauncher.launch("${sanitizeFileName(fileName)}.md")
        }
    )
    DropdownMenuItem(
        text = { Text("Export image") },
        onClick = {
            menuOpen.value = false
            imageExportLauncher.launch("${sanitizeFileName(fileName)}.png")
        }
    )
    // Pre-fills the rename field with the current name before the dialog opens.
    DropdownMenuItem(
        text = { Text("Rename note") },
        onClick = {
            menuOpen.value = false
            renameText.value = fileName
            renameOpen.value = true
        }
    )
    DropdownMenuItem(
        text = { Text("Delete note") },
        onClick = {
            menuOpen.value = false
            deleteOpen.value = true
        }
    )
    DropdownMenuItem(
        text = { Text("AI") },
        onClick = {
            menuOpen.value = false
            // The assistant opens with no selection draft and with selection mode off.
            selectionDraft.value = null
            selectionMode.value = false
            onOpenAi()
        }
    )
    // Captured at composition only to decide the enabled flag; onClick reads editorValue again so
    // it acts on the value current at click time.
    val currentValue = editorValue.value
    val canRewriteSelection = currentValue?.selection?.collapsed == false
    DropdownMenuItem(
        text = { Text("选中改写") },
        onClick = {
            val value = editorValue.value
            if (value == null || value.selection.collapsed) {
                // Guards the case where the selection collapsed after the menu was composed, so
                // the item was enabled but has nothing to rewrite.
                Toast.makeText(context, "请先在编辑区选中文字", Toast.LENGTH_SHORT).show()
            } else {
                // Clamp the selection to the current text bounds
                val start = value.selection.min.coerceIn(0, value.text.length)
                // Lower bound start keeps end >= start so substring cannot throw; e.g. text
                // "hello" with selection 3..9 gives start 3, end 5, original "lo".
                val end = value.selection.max.coerceIn(start, value.text.length)
                rewriteOriginal.value = value.text.substring(start, end)
                // The stored bounds match rewriteOriginal, so the rewrite result can later replace
                // exactly this range.
                rewriteStart.intValue = start
                rewriteEnd.intValue = end
                // The rewrite ends box selection and drops its draft, so the two AI flows never
                // run at once.
                selectionMode.value = false
                selectionDraft.value = null
                rewriteOpen.value = true
            }
            menuOpen.value = false
        },
        enabled = canRewriteSelection && !selectionMode.value
    )
    // Clears any earlier draft before flipping the mode, so no stale region carries over; the
    // toast shows only when the mode turns on.
    DropdownMenuItem(
        text = { Text(if (selectionMode.value) "完成/关闭框选" else "框选改写") },
        onClick = {
            menuOpen.value = false
            selectionDraft.value = null
            selectionMode.value = !selectionMode.value
            if (selectionMode.value) {
                Toast.makeText(context, "在编辑区或预览区拖动框选内容", Toast.LENGTH_SHORT).show()
            }
        }
    )
    // The label reflects the isLandscape flag passed in, and toggleOrientation receives only the
    // context.
    DropdownMenuItem(
        text = { Text(if (isLandscape) "切换竖屏" else "切换横屏") },
        onClick = {
            menuOpen.value = false
            toggleOrientation(context)
        }
    )
    DropdownMenuItem(
        text = { Text("布局") },
        onClick = {
            menuOpen.value = false
            onOpenLayout()
        }
    )
    DropdownMenuItem(
        text = { Text("AI 设置") },
        onClick = {
            menuOpen.value = false
            selectionMode.value = false
            selectionDraft.value = null
            onOpenSettings()
        }
    )
}
