/*
 * Lays out the editor's top area as two stacked, vertically animated regions driven by one shared
 * collapsed flag. A caller invokes an instance with the AnimatedVisibilityScope of the
 * AnimatedVisibility whose content it is. The full panel gets every state holder and callback forwarded unchanged. The
 * column scope and the magnifier flag stay here and decide only where and whether the expand bar
 * appears.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import com.example.markdownnotes.data.NoteRepository
import kotlinx.coroutines.CoroutineScope

// Top bars of the editor column: the full bars while expanded, and a narrow
// expand bar while collapsed.
internal class CollapsibleEditorTopBar(
    private val columnScope: ColumnScope,
    private val magnifierActive: Boolean,
    private val topBarCollapsed: MutableState<Boolean>,
    private val openTabs: List<String>,
    private val notePath: String,
    private val onSelectTab: (String) -> Unit,
    private val onCloseTab: (String) -> Unit,
    private val onOpenSidebar: () -> Unit,
    private val isLandscape: Boolean,
    private val fileName: String,
    private val statusText: String,
    private val searchVisible: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val showEditor: Boolean,
    private val editorFraction: Float,
    private val onEditorFractionChange: (Float) -> Unit,
    private val keyboard: SoftwareKeyboardController?,
    private val onOpenLayout: () -> Unit,
    private val lastEditorFraction: MutableState<Float>,
    private val menuOpen: MutableState<Boolean>,
    private val undoStack: SnapshotStateList<TextFieldValue>,
    private val editorValue: MutableState<TextFieldValue?>,
    private val redoStack: SnapshotStateList<TextFieldValue>,
    private val savedContent: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: NoteRepository,
    private val onNoteChanged: () -> Unit,
    private val context: Context,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val imageExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val onOpenAi: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val saveState: MutableState<SaveState>,
    private val renameText: MutableState<String>,
    private val renameOpen: MutableState<Boolean>,
    private val deleteOpen: MutableState<Boolean>,
    private val rewriteOriginal: MutableState<String>,
    private val rewriteStart: MutableIntState,
    private val rewriteEnd: MutableIntState,
    private val rewriteOpen: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val selectionDraft: MutableState<AiSelection?>,
) {
    // Runs as the content of the caller's AnimatedVisibility, whose scope arrives as an ordinary
    // parameter. Reading
    // topBarCollapsed.value here subscribes this composition to the flag, so any write to it
    // recomposes both regions together.
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // The inner Column supplies the ColumnScope that the panel's AnimatedVisibility below
        // resolves against, so the panel's expand and shrink animation stays vertical and anchored
        // at the top start.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Visibility is the exact inverse of the collapsed flag. With topBarCollapsed false
            // the panel shows whatever magnifierActive is, and with it true the panel hides. Both
            // regions test the same flag with opposite polarity, so at most one of them is visible
            // at rest. With collapsed true and magnifierActive true, neither is.
            AnimatedVisibility(
                visible = !topBarCollapsed.value,
                enter = expandVertically(),
                exit = shrinkVertically(),
            ) {
                // Every argument is passed through by name with the value it was constructed with.
                // The panel therefore reads and writes the same MutableState and SnapshotStateList
                // instances as the caller, such as editorValue and the undo and redo stacks, and
                // no state is duplicated at this level.
                ExpandedEditorTopBar(
                    topBarCollapsed = topBarCollapsed,
                    openTabs = openTabs,
                    notePath = notePath,
                    onSelectTab = onSelectTab,
                    onCloseTab = onCloseTab,
                    onOpenSidebar = onOpenSidebar,
                    isLandscape = isLandscape,
                    fileName = fileName,
                    statusText = statusText,
                    searchVisible = searchVisible,
                    searchQuery = searchQuery,
                    showEditor = showEditor,
                    editorFraction = editorFraction,
                    onEditorFractionChange = onEditorFractionChange,
                    keyboard = keyboard,
                    onOpenLayout = onOpenLayout,
                    lastEditorFraction = lastEditorFraction,
                    menuOpen = menuOpen,
                    undoStack = undoStack,
                    editorValue = editorValue,
                    redoStack = redoStack,
                    savedContent = savedContent,
                    scope = scope,
                    repository = repository,
                    onNoteChanged = onNoteChanged,
                    context = context,
                    exportLauncher = exportLauncher,
                    imageExportLauncher = imageExportLauncher,
                    onOpenAi = onOpenAi,
                    onOpenSettings = onOpenSettings,
                    saveState = saveState,
                    renameText = renameText,
                    renameOpen = renameOpen,
                    deleteOpen = deleteOpen,
                    rewriteOriginal = rewriteOriginal,
                    rewriteStart = rewriteStart,
                    rewriteEnd = rewriteEnd,
                    rewriteOpen = rewriteOpen,
                    selectionMode = selectionMode,
                    selectionDraft = selectionDraft,
                )(this)
            }
        }
        // The expand bar shows while the top bars are collapsed, except while the
        // magnifier is active.
        columnScope.AnimatedVisibility(
            visible = topBarCollapsed.value && !magnifierActive,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            // The expand bar is emitted through the captured columnScope rather than the inner
            // Column, so it sits as a sibling of that Column in the caller's column layout. For
            // example, collapsed true with magnifierActive false shows this bar and hides the
            // panel, while collapsed false hides it. It receives the same collapsed state holder
            // the panel uses.
            CollapsedTopBarContent(topBarCollapsed = topBarCollapsed)(this)
        }
    }

}
