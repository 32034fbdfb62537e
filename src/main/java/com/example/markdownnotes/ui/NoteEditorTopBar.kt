/*
 * Renders the note editor top bar from a bundle of captured state and callbacks, showing
 * either the regular panes or a magnified editor. invoke() puts two AnimatedVisibility blocks in a
 * Column with opposite conditions on magnifierActive, so one enters while the other exits. The
 * MutableState holders are passed by reference to the child composables. An edit to editorValue in
 * the magnified editor is therefore what the panes show once the magnifier closes.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import com.example.markdownnotes.data.NoteRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Plain values such as editorFraction or isLandscape are fixed for this instance. The MutableState
 * and SnapshotStateList fields are mutable holders owned by the caller, and the child composables
 * write into them.
 */
internal class NoteEditorTopBar(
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
    private val focusManager: FocusManager,
    private val editorFocused: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
      // The two blocks are stacked vertically. A block that has fully exited leaves composition
      // and takes no space, but during a transition both are laid out.
      Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // Regular panes slide out to the right while the magnifier is active
        AnimatedVisibility(visible = !magnifierActive, enter = slideInHorizontally(initialOffsetX =  { it }), exit = slideOutHorizontally(targetOffsetX =  { it })) {
          // Gets the Column's scope because the AnimatedVisibility content lambda has its own
          // receiver. Arguments are positional and must follow the callee's parameter order. focusManager and editorFocused are not passed here, while
          // magnifierActive is, even though this block only shows while it is false.
          CollapsibleEditorTopBar(this@Column, magnifierActive, topBarCollapsed, openTabs, notePath, onSelectTab, onCloseTab, onOpenSidebar, isLandscape, fileName, statusText, searchVisible, searchQuery, showEditor, editorFraction, onEditorFractionChange, keyboard, onOpenLayout, lastEditorFraction, menuOpen, undoStack, editorValue, redoStack, savedContent, scope, repository, onNoteChanged, context, exportLauncher, imageExportLauncher, onOpenAi, onOpenSettings, saveState, renameText, renameOpen, deleteOpen, rewriteOriginal, rewriteStart, rewriteEnd, rewriteOpen, selectionMode, selectionDraft)(this)
        }
        // Magnified editor slides in from the left
        AnimatedVisibility(visible = magnifierActive, enter = slideInHorizontally(initialOffsetX =  { -it }), exit = slideOutHorizontally(targetOffsetX =  { -it })) {
          // Only text, keyboard and focus state reach the magnified editor. The offsets use the
          // full width: with a 400 px wide block, entry starts at x = -400 and exit ends there.
          EditorMagnifierContent(editorValue, keyboard, focusManager, editorFocused)(this)
        }
      }
    }
}
