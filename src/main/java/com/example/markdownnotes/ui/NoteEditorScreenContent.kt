/*
 * Lays out the note editor's working area as one row of editor, split handle, minimap, divider and
 * preview, with a selection overlay stacked over the row. Pane widths are worked out first in dp
 * and then in pixels. The split handle receives the pixel base, and the selection hit test uses
 * the editor's pixel width. All edits flow back through the shared editorValue state, whether they
 * come from typing, toolbar actions or ticked preview checkboxes. Both panes render from that
 * state. The editor scroll state and the preview list state are shared with the minimap, the seek
 * logic and the selection lookups.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.ui.markdown.MarkdownBlock
import com.example.markdownnotes.ui.markdown.MarkdownView
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The content region below the top app bar: editor, split handle, minimap
 * and preview laid out in a row, with the selection overlay on top.
 *
 *   - The split fraction is multiplied by the *usable* width (total minus
 *     the handle / minimap / divider).
 */
@Composable
internal fun BoxWithConstraintsScope.NoteEditorScreenContent(
    showEditor: Boolean,
    showPreview: Boolean,
    showMinimap: Boolean,
    editorFraction: Float,
    content: String,
    editorScroll: ScrollState,
    editorTopPaddingPx: Float,
    lineHeightPx: Float,
    notePath: String,
    previewListState: LazyListState,
    blocks: List<MarkdownBlock>,
    isHtmlNote: Boolean,
    onEditorFractionChange: (Float) -> Unit,
    highlightColor: Color,
    scope: CoroutineScope,
    syncScroll: Boolean,
    editorValue: MutableState<TextFieldValue?>,
    activePane: MutableState<Pane>,
    imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    undoStack: SnapshotStateList<TextFieldValue>,
    redoStack: SnapshotStateList<TextFieldValue>,
    editorFocus: FocusRequester,
    editorWrap: Boolean,
    showLineNumbers: Boolean,
    searchQuery: MutableState<String>,
    searchVisible: MutableState<Boolean>,
    editorFocused: MutableState<Boolean>,
    tableInitial: MutableState<MarkdownTableData?>,
    tableOpen: MutableState<Boolean>,
    draggingHandle: MutableState<Boolean>,
    htmlBaseUrl: String,
    isDarkTheme: Boolean,
    context: Context,
    selectionMode: MutableState<Boolean>,
    selectionDraft: MutableState<AiSelection?>,
) {
    // Reserved space for chrome around the two panes (handle + minimap).
    // The fraction is applied to what's left over.
    // We only subtract reserved widths when both panes are on-screen,
    // otherwise the visible pane fills the whole content area.
    val bothPanes = showEditor && showPreview
    val handleWidth = 16.dp
    val minimapWidth = 52.dp
    // Chrome is reserved only when both panes show: handle plus minimap plus the 1dp divider drawn
    // after the minimap (16 + 52 + 1 = 69dp), the handle alone (16dp), or nothing when a single
    // pane fills the area.
    val reservedWidth = when {
        !bothPanes -> 0.dp
        // The extra 1.dp matches the width of the divider Box declared after the minimap, so the
        // row's children add up exactly to maxWidth.
        showMinimap -> handleWidth + minimapWidth + 1.dp
        else -> handleWidth
    }
    // Example: maxWidth 400dp with both panes and minimap gives usableWidth 331dp. At fraction 0.5
    // the editor and the preview each get 165.5dp. Without the minimap, usableWidth is 384dp and
    // the editor gets 192dp.
    val usableWidth = maxWidth - reservedWidth
    // When only one pane is visible, give it the full usable width.
    // Otherwise the editor uses the stored fraction and the preview *gets
    // the remainder*, so both widths always sum to usableWidth.
    val editorWidth = if (bothPanes) usableWidth * editorFraction else usableWidth
    // Computed as a remainder rather than as (1 - fraction), so the preview always takes exactly
    // what the editor leaves.
    val previewWidth = if (bothPanes) usableWidth - editorWidth else usableWidth
    // Pixel values of the widths for the split handle and the selection hit test.
    val usableWidthPx = with(LocalDensity.current) { usableWidth.toPx() }
    // Compared against the overlay rect's center x below to decide which pane a selection belongs
    // to.
    val editorWidthPx = with(LocalDensity.current) { editorWidth.toPx() }

    // The overlay is declared after the Row inside this Box, so it is drawn on top of both panes
    // and receives pointer input first.
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize()) {
            val editorVal = editorValue.value
            // While no value is loaded, the whole row shows a centered placeholder text instead of
            // any pane, including the preview.
            if (editorVal == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(tr("加载中…"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                if (showEditor) {
                    // pointerInput is keyed on Unit, so the tap detector is not restarted on
                    // recomposition. It holds the MutableState itself and therefore always writes
                    // to the current activePane.
                    Column(
                        modifier = Modifier
                            .width(editorWidth)
                            .fillMaxHeight()
                            .pointerInput(Unit) { EditorPaneTouchHandler(activePane).run { invoke() } },
                    ) {
                        // weight(1f) gives the text field all the column height left over after
                        // the toolbar has been measured.
                        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                            // Every keystroke goes through recordEdit together with both stacks
                            // instead of assigning editorValue directly. Search highlighting is
                            // passed as null whenever the search bar is hidden or the query is
                            // blank.
                            MarkdownEditorField(
                                value = editorVal,
                                onValueChange = { updated ->
                                    recordEdit(undoStack, redoStack, editorValue, updated)
                                },
                                searchQuery = if (searchVisible.value && searchQuery.value.isNotBlank()) searchQuery.value else null,
                                highlightColor = highlightColor,
                                focusRequester = editorFocus,
                                scrollState = editorScroll,
                                onFocused = { activePane.value = Pane.EDITOR },
                                onFocusChanged = { editorFocused.value = it },
                                wrap = editorWrap,
                                showLineNumbers = showLineNumbers,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        FormattingToolbar(
                            onAction = { action ->
                                when (action) {
                                    // Only starts the picker with an image MIME filter. The picked
                                    // Uri arrives through the launcher's own result callback, not
                                    // here.
                                    MarkdownAction.IMAGE -> imagePicker.launch("image/*")
                                    MarkdownAction.TABLE -> {
                                        // Re-reads the state when the action fires, because the
                                        // captured editorVal reflects the last composition and may
                                        // already be stale.
                                        val current = editorValue.value
                                        if (current != null) {
                                            // Prefill the table dialog with the table under the cursor, if any.
                                            tableInitial.value = findMarkdownTable(current.text, current.selection.start)
                                            // The dialog is opened even when findMarkdownTable
                                            // returns null, which the nullable state type allows,
                                            // so the user then starts from an empty table.
                                            tableOpen.value = true
                                        }
                                    }
                                    else -> {
                                        val current = editorValue.value
                                        if (current != null) {
                                            // Every other action maps the current value to a new
                                            // one through applyMarkdownAction and records it like
                                            // typing, so undo reverts it. Nothing happens while no
                                            // value is loaded.
                                            recordEdit(undoStack, redoStack, editorValue, applyMarkdownAction(current, action))
                                        }
                                    }
                                }
                            },
                        )
                    }
                }
                if (bothPanes) {
                    // Receives the same fraction and usable pixel width that editorWidth was
                    // derived from, so a reported weight change maps onto the same layout
                    // arithmetic.
                    SplitHandle(
                        fraction = editorFraction,
                        availableWidthPx = usableWidthPx,
                        dragging = draggingHandle.value,
                        onDraggingChange = { draggingHandle.value = it },
                        onFractionChange = onEditorFractionChange,
                    )
                }
                // Shown only alongside both panes, matching the cases where reservedWidth counted
                // the minimap and the divider.
                if (showMinimap && bothPanes) {
                    // A seek fraction is handed to seekTo together with the editor scroll, the
                    // preview list state and the parsed blocks. It therefore acts on both panes,
                    // subject to syncScroll.
                    DocumentMinimap(
                        content = content,
                        query = if (searchVisible.value && searchQuery.value.isNotBlank()) searchQuery.value else null,
                        highlightColor = highlightColor,
                        editorScroll = editorScroll,
                        previewListState = previewListState,
                        previewVisible = showPreview,
                        onSeek = { frac ->
                            seekTo(
                                content = content,
                                lineHeightPx = lineHeightPx,
                                editorScroll = editorScroll,
                                blocks = blocks,
                                scope = scope,
                                syncScroll = syncScroll,
                                previewListState = previewListState,
                                activePane = activePane,
                                fraction = frac,
                            )
                        },
                        modifier = Modifier.fillMaxHeight().width(minimapWidth),
                    )
                    // A 1dp vertical rule, inset 8dp at top and bottom, that separates the minimap
                    // from the preview.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight().width(1.dp)
                            .padding(vertical = 8.dp),
                    ) {
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                        ) { }
                    }
                }
                if (showPreview) {
                    Box(modifier = Modifier.width(previewWidth).fillMaxHeight()) {
                        // HTML notes bypass the Markdown renderer. Their preview gets no pane-tap
                        // detector, no search highlighting and no checkbox callback; selected text
                        // is copied.
                        if (isHtmlNote) {
                            // Web preview: dark/light follows the app theme.
                            HtmlPreview(
                                html = editorVal.text,
                                baseUrl = htmlBaseUrl,
                                dark = isDarkTheme,
                                modifier = Modifier.fillMaxSize(),
                                onText = { SelectionActions.copy(context, "ai-selection", it) },
                            )
                        } else {
                            // Renders from editorVal.text rather than from content, so it reflects
                            // the editor state just read.
                            MarkdownView(
                                markdown = editorVal.text,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .pointerInput(Unit) { awaitPreviewTap(activePane) },
                                listState = previewListState,
                                highlightQuery = if (searchVisible.value && searchQuery.value.isNotBlank()) searchQuery.value else null,
                                highlightColor = highlightColor,
                                onToggleCheckItem = { line, newChecked ->
                                    toggleCheckItem(editorValue, line, newChecked)
                                },
                                imageBaseDir = File(htmlBaseUrl.removePrefix("file://")),
                                // A long-pressed image copies its source; any other block becomes
                                // the AI draft of its own lines.
                                onLongPressBlock = { block ->
                                    if (block is MarkdownBlock.Image) {
                                        SelectionActions.copy(context, "ai-selection", block.source)
                                    } else {
                                        selectionDraft.value = AiSelection(notePath, block.startLine + 1, block.startLine + blockLineCount(block), blockPlainText(block), "预览区")
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
        if (selectionMode.value) {
            // The theme color is read here in composition because the selection callback is not
            // composable.
            val accent = MaterialTheme.colorScheme.primary
            // With both panes visible, the rect's center x picks the pane. For example, an editor
            // width of 165.5dp at density 2 is 331px, so a center at x=300 selects from the editor
            // and one at x=400 selects from the preview.
            SelectionOverlay(
                accent = accent,
                modifier = Modifier.fillMaxSize(),
                onSelectionDone = { rectInRoot ->
                    val result = when {
                        // When not both panes are visible, the choice follows which pane is shown
                        // rather than where the rect lies.
                        !showEditor || !showPreview -> {
                            // One pane visible: select from that pane. HTML
                            // previews yield no selection.
                            if (showEditor) {
                                selectionFromEditor(
                                    content = content,
                                    editorScroll = editorScroll,
                                    editorTopPaddingPx = editorTopPaddingPx,
                                    lineHeightPx = lineHeightPx,
                                    notePath = notePath,
                                    rect = rectInRoot,
                                )
                            } else if (isHtmlNote) {
                                // A null result leaves selectionDraft untouched, so an earlier
                                // draft survives an empty or HTML selection.
                                null
                            } else {
                                // Reached whenever the editor is hidden and the note is not HTML.
                                selectionFromPreview(
                                    listState = previewListState,
                                    notePath = notePath,
                                    blocks = blocks,
                                    rect = rectInRoot,
                                )
                            }
                        }
                        // Both visible: the pane under the center of the rect wins.
                        rectInRoot.center.x < editorWidthPx -> selectionFromEditor(
                            content = content,
                            editorScroll = editorScroll,
                            editorTopPaddingPx = editorTopPaddingPx,
                            lineHeightPx = lineHeightPx,
                            notePath = notePath,
                            rect = rectInRoot,
                        )
                        else -> selectionFromPreview(
                            listState = previewListState,
                            notePath = notePath,
                            blocks = blocks,
                            rect = rectInRoot,
                        )
                    }
                    if (result != null) selectionDraft.value = result
                },
            )
            // Drawn over the overlay, centred 24dp above the bottom of the preview. Copy reads the
            // draft before selection mode ends and the draft is cleared; generate keeps the draft
            // for the AI.
            if (showPreview) {
                FloatingActions(
                    onCopy = {
                        SelectionActions.copyDraft(context, selectionDraft.value)
                        selectionMode.value = false
                        selectionDraft.value = null
                    },
                    onGenerate = { selectionDraft.value = selectionDraft.value?.copy() },
                    modifier = Modifier.align(Alignment.BottomEnd).width(previewWidth).wrapContentWidth().padding(bottom = 24.dp),
                )
            }
        }
    }
}
