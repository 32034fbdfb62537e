/*
 * Lays out the note editing screen. An optional background image is drawn behind a column that
 * holds the in-note search bar and a pane area filling the remaining height. The pane area is
 * NoteEditorScreenContent: editor, split handle, minimap and preview. Search position, active pane, selection draft,
 * table dialog and undo/redo stacks live in state holders shared with the caller. The split width
 * is never stored here; new fractions are only reported through onEditorFractionChange.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.example.markdownnotes.ui.markdown.MarkdownBlock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Carries every value and state holder the body needs, so the caller can build one instance and
 * invoke it with scaffold padding. Plain values are fixed for the life of the instance. The
 * MutableState, SnapshotStateList, ScrollState and LazyListState arguments are shared objects that
 * the callbacks below mutate in place.
 */
internal class NoteEditorScreenBody(
        private val backgroundImagePath: String?,
        private val backgroundOpacity: Float,
        private val searchQuery: MutableState<String>,
        private val matches: List<IntRange>,
        private val searchFocus: FocusRequester,
        private val activeMatch: MutableIntState,
        private val showEditor: Boolean,
        private val editorValue: MutableState<TextFieldValue?>,
        private val onOpenGlobalSearch: (String) -> Unit,
        private val searchVisible: MutableState<Boolean>,
        private val editorFocus: FocusRequester,
        private val showPreview: Boolean,
        private val showMinimap: Boolean,
        private val editorFraction: Float,
        private val content: String,
        private val editorScroll: ScrollState,
        private val editorTopPaddingPx: Float,
        private val lineHeightPx: Float,
        private val notePath: String,
        private val previewListState: LazyListState,
        private val blocks: List<MarkdownBlock>,
        private val isHtmlNote: Boolean,
        private val onEditorFractionChange: (Float) -> Unit,
        private val highlightColor: Color,
        private val scope: CoroutineScope,
        private val syncScroll: Boolean,
        private val activePane: MutableState<Pane>,
        private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
        private val undoStack: SnapshotStateList<TextFieldValue>,
        private val redoStack: SnapshotStateList<TextFieldValue>,
        private val editorWrap: Boolean,
        private val showLineNumbers: Boolean,
        private val editorFocused: MutableState<Boolean>,
        private val tableInitial: MutableState<MarkdownTableData?>,
        private val tableOpen: MutableState<Boolean>,
        private val draggingHandle: MutableState<Boolean>,
        private val htmlBaseUrl: String,
        private val isDarkTheme: Boolean,
        private val context: Context,
        private val selectionMode: MutableState<Boolean>,
        private val selectionDraft: MutableState<AiSelection?>,
) {
        // Builds the whole body in one pass. Child callbacks write directly into the shared state
        // holders, and those writes cause recomposition of every reader, including this function.
        @Composable
        @UiComposable
        operator fun invoke(innerPadding: PaddingValues) {
                // Decoded once per path; unreadable files simply yield no background.
                val bg = remember(backgroundImagePath) {
                    // A null path skips decoding entirely and yields a null bitmap, so nothing is
                    // drawn. BitmapFactory.decodeFile returns null for data it cannot decode, and
                    // runCatching turns thrown exceptions into null as well.
                    backgroundImagePath?.let { path ->
                        runCatching {
                            BitmapFactory.decodeFile(path)
                        }.getOrNull()
                    }
                }
                // The background image is stretched over the whole area behind the content.
                Column(modifier = Modifier.fillMaxSize().padding(innerPadding).`imePadding`().drawBehind({
                    // The opacity is clamped before drawing, so a stored value of 1.3 draws fully
                    // opaque and -0.2 draws nothing.
                    bg?.let {
                        drawImage(
                            image = it.asImageBitmap(),
                            dstOffset = IntOffset.Zero,
                            dstSize = IntSize(
                                size.width.toInt(),
                                size.height.toInt()
                            ),
                            alpha = backgroundOpacity.coerceIn(0f, 1f),
                            filterQuality = FilterQuality.Medium
                        )
                    }
                })) {
                        // The bar is a sibling above the weighted pane area, so opening it takes
                        // height from the panes rather than overlapping them.
                        if (searchVisible.value) {
                            // Both step callbacks wrap around the matches and do nothing when
                            // there is none.
                            EditorSearchBar(query = searchQuery.value, onQueryChange = { q ->
                                searchQuery.value = q
                            }, matchCount = matches.size, activeIndex = activeMatch.intValue, focusRequester = searchFocus, onPrevious = {
                                goToMatch(matches, showEditor, activeMatch, editorValue, editorFocus, -1)
                            }, onNext = {
                                goToMatch(matches, showEditor, activeMatch, editorValue, editorFocus, 1)
                            }, onSearchAll = {
                                onOpenGlobalSearch(searchQuery.value)
                            }, onClose = {
                                searchVisible.value = false
                            })
                        }
                        // weight(1f) gives this box all height left after the search bar, and its
                        // constraints supply the pixel width used for divider drags.
                        BoxWithConstraints(
                            modifier = Modifier.fillMaxWidth().`weight`(1.0f)
                        ) {
                            // The pane area: editor, split handle, minimap and preview, with the
                            // selection overlay on top.
                            NoteEditorScreenContent(
                                showEditor, showPreview, showMinimap, editorFraction, content, editorScroll,
                                editorTopPaddingPx, lineHeightPx, notePath, previewListState, blocks, isHtmlNote,
                                onEditorFractionChange, highlightColor, scope, syncScroll, editorValue, activePane,
                                imagePicker, undoStack, redoStack, editorFocus, editorWrap, showLineNumbers,
                                searchQuery, searchVisible, editorFocused, tableInitial, tableOpen, draggingHandle,
                                htmlBaseUrl, isDarkTheme, context, selectionMode, selectionDraft,
                            )
                            // The dialog lives inside the pane box, so it is built only while
                            // tableOpen is true and is torn down when confirm or dismiss clear it.
                            if (tableOpen.value) {
                                // An edited table replaces its own lines, and a new one goes in at
                                // the cursor line. The old value is pushed to undo and redo is
                                // cleared before replacing, so one undo removes the whole table.
                                // Dismissing only closes the dialog and leaves tableInitial as it
                                // was.
                                TableEditorDialog(
                                    initial = tableInitial.value,
                                    onApply = { table: MarkdownTableData, markdown: String ->
                                        tableApplyResult(undoStack, redoStack, editorValue, tableOpen, table, markdown)
                                        tableInitial.value = null
                                        editorFocus.requestFocus()
                                    },
                                    onDismiss = { tableOpen.value = false }
                                )
                            }
                        }
                }
        }
}
