/*
 * Lays out the note editing screen. An optional background image is drawn behind a column that
 * holds the in-note search bar and a pane area filling the remaining height. The pane area is
 * NoteEditorScreenContent: editor, split handle, minimap and preview. Search position, active pane, selection draft,
 * table dialog and undo/redo stacks live in state holders shared with the caller. The split width
 * is never stored here; new fractions are only reported through onEditorFractionChange.
 */
package com.example.markdownnotes.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.example.markdownnotes.ui.markdown.MarkdownBlock
import com.example.markdownnotes.ui.markdown.MarkdownBlockRenderer
import java.io.File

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
                Column(modifier = Modifier.fillMaxSize().padding(innerPadding).imePadding().drawBehind({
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
                            modifier = Modifier.fillMaxWidth().weight(1.0f)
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

        // Body's own column: the search bar with its own stepping, the pane area in its own two
        // row layouts, and the table dialog. invoke calls NoteEditorScreenContent, the fuller pane
        // area, and goToMatch; this version stays beside them.
        @Composable
        private fun ColumnScope.OwnColumnContent() {
                        // The bar is a sibling above the weighted pane area, so opening it takes
                        // height from the panes rather than overlapping them.
                        if (searchVisible.value) {
                            // Both step callbacks do nothing unless the editor is shown and there
                            // is at least one match. The empty check also keeps the modulo below
                            // from dividing by zero.
                            EditorSearchBar(query = searchQuery.value, onQueryChange = { q ->
                                searchQuery.value = q
                            }, matchCount = matches.size, activeIndex = activeMatch.intValue, focusRequester = searchFocus, onPrevious = {
                                if (showEditor && matches.isNotEmpty()) {
                                    // Adding matches.size before the modulo keeps the index
                                    // non-negative when stepping back from the first match, e.g.
                                    // index 0 of 3 gives (0 - 1 + 3) % 3 = 2, the last match.
                                    val newIndex = (activeMatch.intValue - 1 + matches.size) % matches.size
                                    activeMatch.intValue = newIndex
                                    val range = matches[newIndex]
                                    // Match ranges are inclusive IntRanges, while TextRange ends
                                    // are exclusive, hence last + 1; a match at 10..14 selects
                                    // TextRange(10, 15).
                                    editorValue.value = editorValue.value?.copy(
                                        selection = TextRange(
                                            range.first,
                                            range.last + 1
                                        )
                                    )
                                    // Focus is requested after the selection is set, so the editor
                                    // shows the newly selected match.
                                    editorFocus.requestFocus()
                                }
                            }, onNext = {
                                if (showEditor && matches.isNotEmpty()) {
                                    // Forward stepping wraps past the end, e.g. index 2 of 3 gives
                                    // (2 + 1) % 3 = 0.
                                    val newIndex = (activeMatch.intValue + 1) % matches.size
                                    activeMatch.intValue = newIndex
                                    val range = matches[newIndex]
                                    editorValue.value = editorValue.value?.copy(
                                        selection = TextRange(
                                            range.first,
                                            range.last + 1
                                        )
                                    )
                                    editorFocus.requestFocus()
                                }
                            }, onSearchAll = {
                                onOpenGlobalSearch(searchQuery.value)
                            }, onClose = {
                                searchVisible.value = false
                            })
                        }
                        // weight(1f) gives this box all height left after the search bar, and its
                        // constraints supply the pixel width used for divider drags.
                        BoxWithConstraints(
                            modifier = Modifier.fillMaxWidth().weight(1.0f)
                        ) {
                            // Minimum pane sizes are converted to pixels with the current density.
                            // The editor side keeps at least 120dp, and the preview keeps 140dp in
                            // the non-minimap layout.
                            val minPanePx = with(LocalDensity.current) { 120.dp.toPx() }
                            val minPreviewPanePx = with(LocalDensity.current) { 140.dp.toPx() }
                            val groupWidthPx = constraints.maxWidth.toFloat()
                            // The split and minimap flags decide which layout runs. The minimap
                            // layout requires both panes, so showPreview is always true inside it.
                            val isSplitEditor = showEditor && showPreview
                            val useMinimap = isSplitEditor && showMinimap
                            // Clamps the stored fraction to 0.001..0.999, so no pane weight is
                            // zero, and falls back to an even split for NaN or infinity. For
                            // example, 1.4 becomes 0.999, -0.2 becomes 0.001 and NaN becomes 0.5.
                            // The result is recalculated only when editorFraction changes.
                            val safeFraction = remember(editorFraction) {
                                if (editorFraction.isFinite()) {
                                    minOf(
                                        1f - 0.001f,
                                        maxOf(0.001f, editorFraction)
                                    )
                                } else {
                                    0.5f
                                }
                            }
                            // With the minimap on, the left share is divided 70/30 between the
                            // left pane and the minimap. For safeFraction 0.6 this gives left
                            // 0.42, minimap 0.18 and preview 0.4, so the weights still sum to 1.
                            // With it off, the minimap still fading out gets a tiny weight, as a
                            // zero weight is rejected.
                            val leftWeight = if (useMinimap) {
                                safeFraction * 0.7f
                            } else {
                                safeFraction
                            }
                            val minimapWeight = if (useMinimap) {
                                safeFraction * (1f - 0.7f)
                            } else {
                                safeFraction * 0.001f
                            }
                            val rightWeight = 1f - safeFraction

                            // Minimap layout: a left pane, a preview minimap, the divider and the
                            // preview, in that order across one row.
                            if (useMinimap) {
                                Row(modifier = Modifier.fillMaxSize()) {
                                    BoxWithConstraints(
                                        modifier = Modifier.weight(leftWeight)
                                    ) {
                                        // The box height is read from this pane's own constraints,
                                        // not the outer box, because the row can size this pane
                                        // differently.
                                        val boxHeightPx = constraints.maxHeight.toFloat()
                                        // Centre of the line range currently visible in the editor.
                                        val scrollTarget = remember(editorScroll.value, boxHeightPx, minimapWeight) {
                                            val baseScroll = editorScroll.value.toFloat()
                                            val top = maxOf(0f, baseScroll)
                                            // Worked example with scroll 300px, box 400px, line
                                            // height 20px and top padding 8px. startLine is 15 and
                                            // endLine is min(line count, 700 / 20 + 1 = 36). That
                                            // gives startY 308 and endY 728, so the target is 518.
                                            // endLine is capped at the number of lines from
                                            // splitting content on '\n'.
                                            val startLine = maxOf(0, (top / lineHeightPx).toInt())
                                            val endLine = minOf(content.split('\n').size, ((top + boxHeightPx) / lineHeightPx).toInt() + 1)
                                            val startY = editorTopPaddingPx + startLine * lineHeightPx
                                            val endY = editorTopPaddingPx + endLine * lineHeightPx
                                            (endY / 2f) + (startY / 2f)
                                        }
                                        // The left pane of this layout is a minimap over the note
                                        // text. Seeking in it moves the editor's shared scroll
                                        // state, which the editor uses wherever it is shown.
                                        DocumentMinimap(
                                            content = content,
                                            query = null, highlightColor = highlightColor, editorScroll = editorScroll,
                                            previewListState = previewListState, previewVisible = false,
                                            onSeek = { fraction: Float ->
                                                if (showPreview && fraction.isFinite()) {
                                                    // Maps a 0..1 fraction onto the scroll range. With
                                                    // maxValue 999 the denominator is 1000, so 0.25
                                                    // scrolls to 250, and 1.0 gives 1000, which is
                                                    // capped to 999. NaN fractions are ignored by the
                                                    // guard above.
                                                    val denom = (editorScroll.maxValue.toFloat() + 1f).coerceAtLeast(1f)
                                                    val value = (fraction.coerceIn(0f, 1f) * denom).toInt()
                                                    val coercedTo = value.coerceAtMost(editorScroll.maxValue)
                                                    // scrollTo suspends, so it runs in the shared
                                                    // coroutine scope instead of the callback.
                                                    scope.launch { editorScroll.scrollTo(coercedTo) }
                                                }
                                            },
                                            modifier = Modifier.fillMaxSize()
                                        )
                                    }
                                    Box(
                                        modifier = Modifier.fillMaxHeight().weight(minimapWeight)
                                    ) {
                                        // The scroll target here is the first visible item index
                                        // plus its pixel offset, so item 3 scrolled by 40px
                                        // reports 43. Items and pixels are mixed in one number.
                                        DocumentMinimap(
                                            content = content,
                                            query = null, highlightColor = highlightColor, editorScroll = editorScroll,
                                            previewListState = previewListState, previewVisible = true,
                                            onSeek = { f ->
                                                val idx = (f * (blocks.size - 1).coerceAtLeast(0)).toInt()
                                                scope.launch { previewListState.scrollToItem(idx) }
                                            },
                                            modifier = Modifier.fillMaxSize()
                                        )
                                    }
                                    // In this layout the clamped safeFraction is the drag base,
                                    // and both sides use the 120dp minimum. Drags with a
                                    // non-finite delta or before the width is known are dropped.
                                    SplitHandle(
                                        fraction = safeFraction, availableWidthPx = groupWidthPx, dragging = draggingHandle.value,
                                        onDraggingChange = { draggingHandle.value = it },
                                        onFractionChange = { f -> val dx = (f - safeFraction) * groupWidthPx
                                            if (isSplitEditor && dx.isFinite() && groupWidthPx > 0f) {
                                                val nextFraction = editorFractionFromDrag(safeFraction, dx, groupWidthPx, minPanePx, minPanePx)
                                                onEditorFractionChange(nextFraction)
                                            }
                                        }
                                    )
                                    // The preview column takes the remaining 1 - safeFraction
                                    // share of the width.
                                    Column(
                                        modifier = Modifier.weight(rightWeight)
                                    ) {
                                        // HTML notes are rendered from the raw content with the
                                        // theme and highlight CSS. Selected text is handed to
                                        // SelectionActions.copy under the "ai-selection" label.
                                        if (isHtmlNote) {
                                            HtmlPreview(
                                                html = content,
                                                baseUrl = htmlBaseUrl,
                                                dark = isDarkTheme,
                                                modifier = Modifier.fillMaxSize()
                                            )
                                        } else {
                                            // Markdown notes render the parsed blocks, and
                                            // relative paths resolve against the note's directory.
                                            // Tapping back to the editor makes it the active pane;
                                            // this layout composes no editor, so the focus request
                                            // finds no field and does nothing. Long-pressing an
                                            // image passes its source to the same copy action.
                                            PreviewPane(
                                                listState = previewListState,
                                                blocks = blocks,
                                                noteDir = parentDir(notePath),
                                                onEditorPane = {
                                                    runCatching { editorFocus.requestFocus() }
                                                    activePane.value = Pane.EDITOR
                                                },
                                                onImageLongPress = { src ->
                                                    SelectionActions.copy(context, "ai-selection", src)
                                                },
                                                contentPadding = PaddingValues(0.dp),
                                                modifier = Modifier.fillMaxSize()
                                            )
                                        }
                                    }
                                }
                            } else {
                                // Standard layout: each pane appears only when its flag is set,
                                // and weights come from the same fractions as above.
                                Row(modifier = Modifier.fillMaxSize()) {
                                    // The editor takes the clamped fraction, so with the preview
                                    // hidden and safeFraction 1 it fills the row.
                                    if (showEditor) {
                                        Column(
                                            modifier = Modifier.weight(leftWeight)
                                        ) {
                                            // Every edit goes through recordEdit with
                                            // both stacks, so typing is recorded for undo in one
                                            // place. Focus changes are mirrored into
                                            // editorFocused.
                                            MarkdownEditorField(
                                                value = editorValue.value ?: TextFieldValue(),
                                                onValueChange = { value ->
                                                    recordEdit(
                                                        undoStack,
                                                        redoStack,
                                                        editorValue,
                                                        value
                                                    )
                                                },
                                                highlightColor = highlightColor,
                                                onFocused = {},
                                                scrollState = editorScroll,
                                                wrap = editorWrap,
                                                showLineNumbers = showLineNumbers,
                                                searchQuery = searchQuery.value,
                                                focusRequester = editorFocus,
                                                onFocusChanged = { focused ->
                                                    editorFocused.value = focused
                                                    if (focused) {
                                                        // Only gaining focus marks the editor as the active
                                                        // pane; losing focus leaves activePane unchanged.
                                                        activePane.value = Pane.EDITOR
                                                    }
                                                },
                                                modifier = Modifier.fillMaxSize()
                                            )
                                        }
                                    }
                                    // The scroll target here is a 0..1 fraction. For example,
                                    // scroll 500 of max 999 gives 500 / 1000 = 0.5, and the
                                    // coercion keeps the denominator at 1 when nothing can scroll.
                                    AnimatedVisibility(visible = useMinimap) {
                                        Box(
                                            modifier = Modifier.fillMaxHeight().weight(minimapWeight)
                                        ) {
                                            DocumentMinimap(
                                                content = content,
                                                query = null, highlightColor = highlightColor, editorScroll = editorScroll,
                                                previewListState = previewListState, previewVisible = false,
                                                onSeek = { fraction: Float ->
                                                    if (showPreview && fraction.isFinite()) {
                                                        // Same fraction-to-pixel mapping as the minimap
                                                        // layout, capped at maxValue.
                                                        val value = (fraction.coerceIn(0f, 1f) * (editorScroll.maxValue.toFloat() + 1f).coerceAtLeast(1f)).toInt().coerceAtMost(editorScroll.maxValue)
                                                        scope.launch { editorScroll.scrollTo(value) }
                                                    }
                                                },
                                                modifier = Modifier.fillMaxSize()
                                            )
                                        }
                                    }
                                    // The divider appears only in split mode. Its drag base is the
                                    // raw editorFraction, with a 120dp minimum for the editor and
                                    // 140dp for the preview.
                                    AnimatedVisibility(visible = isSplitEditor) {
                                        SplitHandle(
                                            fraction = editorFraction, availableWidthPx = groupWidthPx, dragging = draggingHandle.value,
                                            onDraggingChange = { draggingHandle.value = it },
                                            onFractionChange = { f -> val dx = (f - editorFraction) * groupWidthPx
                                                if (isSplitEditor && dx.isFinite() && groupWidthPx > 0f) {
                                                    val nextFraction = editorFractionFromDrag(
                                                        editorFraction,
                                                        dx,
                                                        groupWidthPx,
                                                        minPanePx,
                                                        minPreviewPanePx
                                                    )
                                                    onEditorFractionChange(nextFraction)
                                                }
                                            }
                                        )
                                    }
                                    // The preview column fades in and out with showPreview and
                                    // takes the 1 - safeFraction share.
                                    AnimatedVisibility(visible = showPreview) {
                                        Column(
                                            modifier = Modifier.weight(rightWeight)
                                        ) {
                                            if (isHtmlNote) {
                                                HtmlPreview(
                                                    html = content,
                                                    baseUrl = htmlBaseUrl,
                                                    dark = isDarkTheme,
                                                    modifier = Modifier.fillMaxWidth().weight(1f)
                                                )
                                            } else {
                                                // Here both the tap and long-press callbacks request
                                                // editor focus only when the editor is shown, but
                                                // they always make the editor the active pane.
                                                PreviewPane(
                                                    listState = previewListState,
                                                    blocks = blocks,
                                                    noteDir = parentDir(notePath),
                                                    onEditorPane = {
                                                        if (showEditor) editorFocus.requestFocus()
                                                        activePane.value = Pane.EDITOR
                                                    },
                                                    onImageLongPress = { imagePath ->
                                                        SelectionActions.copy(context, "ai-selection", imagePath)
                                                    },
                                                    contentPadding = PaddingValues(0.dp),
                                                    modifier = Modifier.fillMaxWidth().weight(1f),
                                                    onLongPressBlock = { markdown ->
                                                        if (showEditor) editorFocus.requestFocus()
                                                        activePane.value = Pane.EDITOR
                                                        val block = blocks.firstOrNull { blockPlainText(it) == markdown }
                                                        if (block != null) {
                                                            // A draft is created only when the pressed text
                                                            // exactly equals some block's markdown; otherwise
                                                            // the long press just switches panes.
                                                            selectionDraft.value = AiSelection(notePath, block.startLine + 1, block.startLine + blockLineCount(block), markdown, "预览区")
                                                        }
                                                    }
                                                )
                                            }
                                            // While selection mode is on, the floating actions sit
                                            // centred below the preview, which leaves them its
                                            // column's last height, 24dp above the bottom.
                                            if (selectionMode.value) {
                                                // Copy runs first, so the current draft is read
                                                // before selection mode is turned off and the draft
                                                // is cleared. Generate keeps the draft for the AI
                                                // (AiSelection has no prompt), and a null draft stays null.
                                                FloatingActions(
                                                    onCopy = {
                                                        SelectionActions.copyDraft(
                                                            context,
                                                            selectionDraft.value
                                                        )
                                                        selectionMode.value = false
                                                        selectionDraft.value = null
                                                    },
                                                    onGenerate = {
                                                        selectionDraft.value = selectionDraft.value?.copy()
                                                    },
                                                    modifier = Modifier.align(Alignment.CenterHorizontally)
                                                        .padding(bottom = 24.dp)
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
        }
}

/** The share of the width left of the divider after a drag of dx pixels from base, keeping minLeftPx and minRightPx. */
internal fun editorFractionFromDrag(base: Float, dx: Float, widthPx: Float, minLeftPx: Float, minRightPx: Float): Float {
    val left = (base * widthPx + dx).coerceIn(minOf(minLeftPx, widthPx), maxOf(minLeftPx, widthPx - minRightPx))
    return (left / widthPx).coerceIn(0f, 1f)
}

/** The folder that holds the note, against which its relative image paths resolve. */
internal fun parentDir(notePath: String): File? = File(notePath).parentFile

/** Copies selected text to the clipboard under a label. */
internal object SelectionActions {
    fun copy(context: Context, label: String, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    // A null draft copies nothing.
    fun copyDraft(context: Context, draft: AiSelection?) {
        if (draft != null) copy(context, "ai-selection", draft.text)
    }
}

/** The box selection's actions: copy the draft, or keep it for the AI. */
@Composable
internal fun FloatingActions(onCopy: () -> Unit, onGenerate: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier) {
        TextButton(onClick = onCopy) { Text(tr("复制")) }
        TextButton(onClick = onGenerate) { Text(tr("生成")) }
    }
}

/**
 * The parsed blocks in a lazy list: a tap hands back to the editor pane, and a long press hands
 * on an image's source or a block's Markdown.
 */
@Composable
internal fun PreviewPane(
    listState: LazyListState,
    blocks: List<MarkdownBlock>,
    noteDir: File?,
    onEditorPane: () -> Unit,
    onImageLongPress: (String) -> Unit,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    onLongPressBlock: (String) -> Unit = {},
) {
    LazyColumn(modifier = modifier, state = listState, contentPadding = contentPadding) {
        items(blocks) { block ->
            Box(Modifier.pointerInput(block) {
                detectTapGestures(onTap = { onEditorPane() }, onLongPress = {
                    if (block is MarkdownBlock.Image) onImageLongPress(block.source) else onLongPressBlock(blockPlainText(block))
                })
            }) {
                MarkdownBlockRenderer(block, null, null, noteDir)
            }
        }
    }
}
