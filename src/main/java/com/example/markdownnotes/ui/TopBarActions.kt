/*
 * Draws the action icons and overflow menu of a note's top bar, and every handler writes straight
 * into state objects hoisted by the caller. The icons toggle search, show or hide the editor pane,
 * open the layout screen and collapse the bar. The menu holds the editor menu's items and adds
 * share, print, AI selection and file actions. Because the editor, stacks and dialog flags are shared by reference, each
 * click shows up at once in whatever composables read the same state.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import com.example.markdownnotes.data.NoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Nearly every parameter is a hoisted state holder, so this function owns no state of its own and
 * only flips flags for dialogs and panes drawn elsewhere.
 */
@Composable
internal fun RowScope.topBarActions(
    searchVisible: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    scope: CoroutineScope,
    repository: NoteRepository,
    notePath: String,
    onNoteChanged: () -> Unit,
    context: Context,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    imageExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    fileName: String,
    onOpenAi: () -> Unit,
    onOpenSettings: () -> Unit,
    showEditor: Boolean,
    editorFraction: Float,
    onEditorFractionChange: (Float) -> Unit,
    lastEditorFraction: MutableState<Float>,
    topBarCollapsed: MutableState<Boolean>,
    undoStack: SnapshotStateList<TextFieldValue>,
    redoStack: SnapshotStateList<TextFieldValue>,
    editorValue: MutableState<TextFieldValue?>,
    menuOpen: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    onOpenLayout: () -> Unit,
    saveState: MutableState<SaveState>,
    savedContent: MutableState<String>,
    renameText: MutableState<String>,
    renameOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
    rewriteOpen: MutableState<Boolean>,
    rewriteStart: MutableIntState,
    rewriteEnd: MutableIntState,
    rewriteOriginal: MutableState<String>,
    selectionMode: MutableState<Boolean>,
    selectionDraft: MutableState<AiSelection?>,
    isLandscape: Boolean
) {
    // A second tap hides search, but it leaves searchQuery as it was; only openSearch touches the
    // query.
    IconButton(onClick = {
        if (searchVisible.value) {
            searchVisible.value = false
        } else {
            openSearch(searchVisible, searchQuery)
        }
    }) {
        SearchIcon()
    }
    IconButton(onClick = {
        // Hide the editor and remember its fraction so it can be restored later
        if (showEditor) {
            // The current fraction is stored before it is zeroed, so the next tap restores the
            // same split, for example 0.6 instead of a default.
            lastEditorFraction.value = editorFraction
            onEditorFractionChange(0f)
            // The keyboard is hidden too, because the text field it serves is collapsed.
            keyboard?.hide()
        } else {
            onEditorFractionChange(lastEditorFraction.value)
        }
    }) {
        EditorToggleIcon(showEditor)
    }
    IconButton(onClick = onOpenLayout) {
        LayoutIcon()
    }
    IconButton(onClick = { topBarCollapsed.value = true }) {
        CollapseIcon()
    }
    Box {
        IconButton(onClick = { menuOpen.value = true }) {
            MoreIcon()
        }
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false }
        ) {
            // Undo, redo, save, export, rename, delete, rewrite, box selection, orientation,
            // layout and settings come from the editor menu; share, print, AI selection and the
            // file view follow.
            NoteEditorMenuContent(
                undoStack, editorValue, redoStack, savedContent, scope, repository, notePath, onNoteChanged,
                context, exportLauncher, fileName, imageExportLauncher, onOpenAi, onOpenLayout, onOpenSettings,
                menuOpen, saveState, renameText, renameOpen, deleteOpen, rewriteOriginal, rewriteStart,
                rewriteEnd, rewriteOpen, selectionMode, selectionDraft, isLandscape
            )
            Divider()
            DropdownMenuItem(
                text = { Text("分享为长图") },
                onClick = {
                    val markdown = editorValue.value?.text.orEmpty()
                    scope.launch {
                        // runCatching swallows any failure from rendering or sharing, so a failed
                        // share shows no error here.
                        runCatching {
                            // The bitmap is rendered on the Default dispatcher, and the share call
                            // then runs back on the scope's own dispatcher.
                            val bitmap = withContext(Dispatchers.Default) {
                                NoteImageExporter.captureMarkdownBitmap(
                                    context = context,
                                    markdown = markdown,
                                    fileName = fileName.removeSuffix(".md")
                                )
                            }
                            // The finally block recycles the bitmap even when shareBitmap throws,
                            // once the share call has returned.
                            try {
                                NoteImageExporter.shareBitmap(context, bitmap, fileName.removeSuffix(".md"))
                            } finally {
                                bitmap.recycle()
                            }
                        }
                    }
                    menuOpen.value = false
                }
            )
            DropdownMenuItem(
                text = { Text("打印") },
                onClick = {
                    NotePrinting.print(context, fileName, editorValue.value?.text.orEmpty())
                    menuOpen.value = false
                }
            )
            Divider()
            // Any earlier draft is cleared before selection mode starts. In landscape the AI panel
            // is opened directly, and in portrait the layout screen is opened instead.
            DropdownMenuItem(
                text = { Text("AI 选区带入") },
                onClick = {
                    selectionDraft.value = null
                    selectionMode.value = true
                    if (isLandscape) {
                        onOpenAi()
                    } else {
                        onOpenLayout()
                    }
                    menuOpen.value = false
                }
            )
            Divider()
            DropdownMenuItem(
                text = { Text("查看文件") },
                onClick = {
                    val intent = AppFileIntents.openFileIntent(context, repository, notePath)
                    context.startActivity(intent)
                    menuOpen.value = false
                }
            )
        }
    }
}

/**
 * The first overflow menu's own items: undo and redo over a stack whose bottom entry is the
 * baseline, each saving the restored text; rename, delete and the two exports; the selection
 * rewrite, the AI assistant and settings. topBarActions shows NoteEditorMenuContent, the fuller
 * menu; these items stay beside it.
 */
@Composable
internal fun ColumnScope.topBarMenuItems(
    scope: CoroutineScope,
    repository: NoteRepository,
    notePath: String,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    imageExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    fileName: String,
    onOpenAi: () -> Unit,
    onOpenSettings: () -> Unit,
    undoStack: SnapshotStateList<TextFieldValue>,
    redoStack: SnapshotStateList<TextFieldValue>,
    editorValue: MutableState<TextFieldValue?>,
    menuOpen: MutableState<Boolean>,
    saveState: MutableState<SaveState>,
    savedContent: MutableState<String>,
    renameText: MutableState<String>,
    renameOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
    rewriteOpen: MutableState<Boolean>,
    rewriteStart: MutableIntState,
    rewriteEnd: MutableIntState,
    rewriteOriginal: MutableState<String>,
    selectionMode: MutableState<Boolean>,
    selectionDraft: MutableState<AiSelection?>,
) {
    val value = editorValue.value ?: TextFieldValue()
            // The bottom entry of the undo stack holds the baseline state and is never popped.
            // With the stack [A, B, C], an undo moves C onto redo and shows B, and undo stops when
            // only A is left.
            val canUndo = undoStack.size > 1
            DropdownMenuItem(
                text = { Text("撤销") },
                onClick = {
                    if (undoStack.size > 1) {
                        val current = undoStack.removeAt(undoStack.lastIndex)
                        redoStack.add(current)
                        // Redo history is capped at 50 entries by dropping the oldest at index 0.
                        if (redoStack.size > 50) redoStack.removeAt(0)
                        val previous = undoStack.last()
                        editorValue.value = previous
                        // The restored text is persisted at once, and savedContent is set to that
                        // same text so both record what was just written.
                        saveMarkdown(scope, repository, notePath, previous.text, saveState)
                        savedContent.value = previous.text
                    }
                    menuOpen.value = false
                },
                enabled = canUndo
            )
            DropdownMenuItem(
                text = { Text("重做") },
                onClick = {
                    if (redoStack.isNotEmpty()) {
                        val current = redoStack.removeAt(redoStack.lastIndex)
                        // The redone value goes back on top of the undo stack, so the top of the
                        // undo stack matches the editor value again.
                        undoStack.add(current)
                        // Undo history shares the same cap of 50, and the oldest entry is evicted
                        // first.
                        if (undoStack.size > 50) undoStack.removeAt(0)
                        editorValue.value = current
                        saveMarkdown(scope, repository, notePath, current.text, saveState)
                        savedContent.value = current.text
                    }
                    menuOpen.value = false
                },
                enabled = redoStack.isNotEmpty()
            )
            Divider()
            DropdownMenuItem(
                text = { Text("重命名") },
                onClick = {
                    renameText.value = repository.titleFromPath(notePath).removeSuffix(".md")
                    renameOpen.value = true
                    menuOpen.value = false
                }
            )
            DropdownMenuItem(
                text = { Text("删除") },
                onClick = {
                    deleteOpen.value = true
                    menuOpen.value = false
                }
            )
            // Both export launchers only receive the suggested file name. The destination Uri
            // comes back to the launcher's callback, which is registered by the caller.
            DropdownMenuItem(
                text = { Text("导出 Markdown") },
                onClick = {
                    exportLauncher.launch(fileName)
                    menuOpen.value = false
                }
            )
            DropdownMenuItem(
                text = { Text("导出图片") },
                onClick = {
                    imageExportLauncher.launch(fileName)
                    menuOpen.value = false
                }
            )
            DropdownMenuItem(
                text = { Text("AI 改写选区") },
                onClick = {
                    val selection = value.selection
                    val hasSelection = selection.start != selection.end
                    if (hasSelection) {
                        // The selection may run backwards, for example start 10 and end 4. Taking
                        // min and max gives substring(4, 10) and stores the range in ascending
                        // order for the rewrite dialog.
                        val min = minOf(selection.start, selection.end)
                        val max = maxOf(selection.start, selection.end)
                        val selected = value.text.substring(min, max)
                        // A selection that is only whitespace does nothing, but the menu still
                        // closes.
                        if (selected.isNotBlank()) {
                            // The rewrite flow turns off selection mode and drops any draft, so
                            // the two AI flows never run at once.
                            selectionMode.value = false
                            selectionDraft.value = null
                            rewriteOriginal.value = selected
                            rewriteStart.intValue = min
                            rewriteEnd.intValue = max
                            rewriteOpen.value = true
                        }
                    }
                    menuOpen.value = false
                },
                enabled = value.selection.start != value.selection.end && !selectionMode.value
            )
            // The general assistant opens with no selection draft and with selection mode off.
            DropdownMenuItem(
                text = { Text("AI 助手") },
                onClick = {
                    selectionDraft.value = null
                    selectionMode.value = false
                    onOpenAi()
                    menuOpen.value = false
                }
            )
            // Settings also leaves selection mode and discards the draft before it opens.
            DropdownMenuItem(
                text = { Text("设置") },
                onClick = {
                    selectionMode.value = false
                    selectionDraft.value = null
                    onOpenSettings()
                    menuOpen.value = false
                }
            )
}
