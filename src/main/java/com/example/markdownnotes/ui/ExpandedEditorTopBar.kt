/*
 * Draws the expanded editor header as the content of an animated visibility block: a Column that
 * stacks the app bar, the open-tabs row and, while selection mode is on, a hint bar. Plain values
 * are fixed when the object is built. The MutableState holders are shared with the caller, so any
 * write to them, such as the hint bar's dismiss, shows up in the caller's state and recomposes
 * whatever reads it. The whole column also listens for the gesture that collapses the header.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import com.example.markdownnotes.data.NoteRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the header needs as constructor properties, and an instance is invoked with
 * the AnimatedVisibilityScope of the content it renders. Plain values
 * such as fileName, statusText, editorFraction and showEditor cannot change for the life of an
 * instance, so the caller must build a new instance to show new values. The MutableState,
 * MutableIntState and SnapshotStateList properties stay live.
 */
internal class ExpandedEditorTopBar(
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
    @OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Keying pointerInput on Unit keeps a single gesture coroutine running across
        // recompositions instead of restarting it, and that coroutine reaches the flag through the
        // topBarCollapsed holder. Arrangement.Top packs the bar, the tabs and the hint from the
        // top in that order, so the hint bar shows up below the tabs.
        Column(
            // Pointer gestures on the top bar area can collapse it
            modifier = Modifier.pointerInput(Unit) { detectTopBarCollapse(topBarCollapsed) },
            verticalArrangement = Arrangement.Top,
        ) {
            // Separate helpers fill the title, navigation and action slots. The actions helper
            // receives every state holder, launcher and callback handed to this class, including
            // the undo and redo stacks, the editor value, the save state and the rename, delete,
            // rewrite and selection flags. It also gets notePath, fileName and isLandscape, so it
            // works on the same note this header shows.
            TopAppBar(
                title = { topBarTitle(fileName, isLandscape, statusText) },
                navigationIcon = { topBarNavigation(onOpenSidebar) },
                actions = {
                    topBarActions(
                        searchVisible = searchVisible,
                        searchQuery = searchQuery,
                        showEditor = showEditor,
                        editorFraction = editorFraction,
                        onEditorFractionChange = onEditorFractionChange,
                        keyboard = keyboard,
                        onOpenLayout = onOpenLayout,
                        topBarCollapsed = topBarCollapsed,
                        lastEditorFraction = lastEditorFraction,
                        menuOpen = menuOpen,
                        undoStack = undoStack,
                        editorValue = editorValue,
                        redoStack = redoStack,
                        savedContent = savedContent,
                        scope = scope,
                        repository = repository,
                        notePath = notePath,
                        onNoteChanged = onNoteChanged,
                        context = context,
                        exportLauncher = exportLauncher,
                        fileName = fileName,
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
                        isLandscape = isLandscape,
                    )
                },
            )

            // notePath is passed as activePath, so the tab whose path equals the current note is
            // the active one. onOpenSidebar is the same callback that the navigation icon uses.
            OpenTabsRow(
                openTabs = openTabs,
                activePath = notePath,
                onSelectTab = onSelectTab,
                onClose = onCloseTab,
                onOpenSidebar = onOpenSidebar,
                isLandscape = isLandscape,
            )

            // Reading selectionMode.value during composition subscribes this scope to it, so the
            // hint bar appears or disappears as soon as the shared flag changes.
            if (selectionMode.value) {
                // Dismissing clears the draft along with the mode, so no earlier AiSelection is
                // left behind the next time selection mode is turned on.
                SelectionHintBar(
                    onCancel = {
                        selectionMode.value = false
                        selectionDraft.value = null
                    },
                )
            }
        }
    }
}
