/*
 * Loads one note from the repository into an editable TextFieldValue, shows a Markdown preview
 * parsed from a debounced copy of that text, and autosaves 600ms after the last edit. Coroutine
 * effects link the editor's pixel scroll and the preview's list index through an approximate line
 * height and blockIndexForLine, and only the active pane drives the other. Search hits, the jump
 * to an initial line, image import, export and the rename, delete, table, rewrite and AI-selection
 * dialogs all read and replace the same editorValue and undo/redo stacks. Most per-note state is
 * keyed on notePath, so opening another note starts it fresh. Layout is split between a top bar
 * and a body composable that get this state, with the body also getting setter lambdas to write it
 * back.
 */
package com.example.markdownnotes.ui

import android.content.res.Configuration
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.markdownnotes.ai.AiConfig
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.ui.markdown.parseMarkdown
import com.example.markdownnotes.ui.markdown.blockIndexForLine
import com.example.markdownnotes.util.findMatches
import com.example.markdownnotes.util.lineNumberOf
import com.example.markdownnotes.util.lineStartOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import java.io.File

/**
 * editorFraction is the editor's share of the split, read as 0..1. Near 0 hides the editor and
 * near 1 hides the preview. Bumping reloadTick forces a re-read of the file. The on* callbacks
 * tell the host about edits, renames, deletes and navigation.
 */
@Composable
fun NoteEditorScreen(
    notePath: String,
    repository: NoteRepository,
    editorFraction: Float,
    minimapEnabled: Boolean,
    syncScroll: Boolean,
    editorWrap: Boolean,
    showLineNumbers: Boolean,
    backgroundImagePath: String?,
    backgroundOpacity: Float,
    highlightColor: Color,
    openTabs: List<String>,
    onSelectTab: (String) -> Unit,
    onCloseTab: (String) -> Unit,
    initialSearchQuery: String?,
    initialSearchLine: Int,
    onEditorFractionChange: (Float) -> Unit,
    onOpenSidebar: () -> Unit,
    onOpenLayout: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAi: () -> Unit,
    aiConfig: AiConfig,
    reloadTick: Int,
    onAddSelectionToAi: (AiSelection) -> Unit,
    onOpenGlobalSearch: (String) -> Unit,
    onNoteChanged: () -> Unit,
    onNoteRenamed: (String) -> Unit,
    onNoteDeleted: () -> Unit
) {
    val context = LocalContext.current
    // The suffix check ignores case, so "Page.HTM" counts. HTML notes skip scroll sync and the
    // minimap, and get a file base URL for their preview.
    val isHtml = notePath.endsWith(".html", ignoreCase = true) ||
        notePath.endsWith(".htm", ignoreCase = true)
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    var editorFocused by remember { mutableStateOf(false) }
    var topBarCollapsed by rememberSaveable { mutableStateOf(false) }
    // Any nonzero bottom IME inset counts as the keyboard being shown. Together with editor focus,
    // it switches on the magnifier editor in the top bar.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    val editorFocusRequester = remember { FocusRequester() }
    val searchFocusRequester = remember { FocusRequester() }

    // 以下状态随笔记路径重建。
    val previewListState = rememberLazyListState()
    // Keyed on notePath, so each opened note starts scrolled to the top.
    val editorScroll = remember(notePath) { ScrollState(0) }
    // Stays null until the first read finishes. Meanwhile content is "", and the autosave effect
    // does nothing.
    var editorValue by remember(notePath) { mutableStateOf<TextFieldValue?>(null) }
    val undoStack = remember(notePath) { mutableStateListOf<TextFieldValue>() }
    val redoStack = remember(notePath) { mutableStateListOf<TextFieldValue>() }
    // Holds the last text read or written. Autosave compares against it, so a freshly loaded note
    // is not written back.
    var savedContent by remember(notePath) { mutableStateOf<String?>(null) }
    // Not keyed on notePath, so the last editor size carries over between notes. Starts at 1
    // (editor only).
    var lastEditFraction by remember { mutableStateOf(1f) }
    var saveState by remember { mutableStateOf(SaveState.SAVED) }
    var menuOpen by remember { mutableStateOf(false) }
    // 重命名 / 删除对话框和重写的状态。
    var renameOpen by remember { mutableStateOf(false) }
    var renameText by remember { mutableStateOf("") }
    var deleteOpen by remember { mutableStateOf(false) }
    var rewriteOpen by remember { mutableStateOf(false) }
    // 重写的原文和要替换的范围。
    var rewriteOriginal by remember { mutableStateOf("") }
    var rewriteStart by remember { mutableIntStateOf(0) }
    var rewriteEnd by remember { mutableIntStateOf(0) }
    var tableOpen by remember { mutableStateOf(false) }
    var tableInitial by remember { mutableStateOf<MarkdownTableData?>(null) }
    // 带着搜索词打开时直接显示搜索框。
    var searchOpen by remember(notePath) { mutableStateOf(initialSearchQuery != null) }
    var query by remember(notePath) { mutableStateOf(initialSearchQuery.orEmpty()) }
    var matchIndex by remember(notePath) { mutableIntStateOf(0) }
    // Set to -1 once used, so later edits or query changes never jump back to this line.
    var pendingInitialLine by remember(notePath) { mutableIntStateOf(initialSearchLine) }
    var draggingHandle by remember { mutableStateOf(false) }
    // AI 选区模式和等待确认的选区。
    var selectingForAi by remember { mutableStateOf(false) }
    var pendingAiSelection by remember { mutableStateOf<AiSelection?>(null) }

    // ── 文档、搜索和保存 ───────────────────────────────

    // 读取笔记；「标题+空行」的模板把光标放到文末，其余笔记放在开头。
    LaunchedEffect(notePath, reloadTick) {
        // Also reruns on reloadTick. Each read replaces the whole value, including the cursor.
        val loaded = repository.read(notePath)
        // matches() needs the whole text to fit. "# Idea\n\n" is a template, so the cursor goes to
        // 8. "# Idea\n\nbody" is not a template, so the cursor goes to 0.
        val isTemplate = loaded.matches(Regex("^#[^\\n]*\\n\\n"))
        editorValue = TextFieldValue(
            text = loaded,
            selection = TextRange(if (isTemplate) loaded.length else 0)
        )
        savedContent = loaded
    }

    // Empty while the note is still loading.
    val content = editorValue?.text.orEmpty()
    // Recomputed only when the text or the query changes, not on every recomposition.
    val searchHits = remember(content, query) {
        findMatches(content, query)
    }

    // 超过 30000 字符的正文延迟 180ms 再更新预览源。
    var stablePreviewSource by remember(notePath) { mutableStateOf(content) }
    LaunchedEffect(content) {
        // The effect restarts on each change of content, which cancels a pending delay. A
        // 40,000-char note typed into every 100ms is re-parsed only once typing pauses for 180ms.
        // Notes of 30,000 chars or fewer update at once.
        if (content.length > 30_000) delay(180)
        stablePreviewSource = content
    }
    // Parsed blocks are the preview's list items, and block indices are what scroll sync and
    // search scroll to.
    val blocks = remember(stablePreviewSource) { parseMarkdown(stablePreviewSource) }

    // With a fraction of 0 only the preview shows, and with 1 only the editor. Something like 0.5
    // shows both.
    val editorVisible = editorFraction > 0.001f
    val showMagnifierEditor =
        editorVisible && editorFocused && imeVisible
    val previewVisible = editorFraction < 0.999f

    // 编辑器按「行号 × 近似行高」换算滚动位置。
    val density = LocalDensity.current
    val lineHeightPx = with(density) { 23.sp.toPx() }
    // Passed to the body for its padding-aware scroll math.
    val innerPaddingPx = with(density) { 10.dp.toPx() }

    // 当前获得交互的面板；滚动同步只从活动面板同步到另一侧。
    val activePane = remember {
        // Picked once from the starting fraction and not keyed. Later changes come from the jump
        // effect below and from the body through this shared state.
        mutableStateOf(if (editorFraction <= 0.001f) Pane.PREVIEW else Pane.EDITOR)
    }

    // 按行号打开（无搜索词）时：移动光标，并把预览和编辑器滚到目标行。
    LaunchedEffect(
        notePath, initialSearchLine, initialSearchQuery, reloadTick,
        editorValue != null
    ) {
        // Only for line jumps without a query. A jump with a query is handled through
        // pendingInitialLine and the search hit index.
        if (
            initialSearchLine > 0 &&
            initialSearchQuery == null &&
            editorValue != null
        ) {
            val targetLine = (initialSearchLine - 1).coerceAtLeast(0)
            editorValue = editorValue?.copy(selection = TextRange(lineStartOffset(content, targetLine)))
            val previewTargetBlock = blockIndexForLine(blocks, targetLine)
            if (previewVisible) {
                // Marking the preview active restarts the sync effects, so the editor-to-preview
                // collector stops while the preview is being positioned.
                activePane.value = Pane.PREVIEW
                // 等预览列表完成布局后再滚动。
                snapshotFlow {
                    val layout = previewListState.layoutInfo
                    Triple(layout.totalItemsCount, layout.viewportEndOffset, layout.visibleItemsInfo.size)
                }.first { (totalItems, viewportEnd, _) ->
                    totalItems > previewTargetBlock && viewportEnd > 0
                }
                // Waits one more frame after the layout shows up before scrolling.
                withFrameNanos { }
                runCatching { previewListState.scrollToItem(previewTargetBlock) }
                // Repeats the same scroll 60ms later, so the target index is re-applied after any
                // layout pass that ran in between.
                delay(60)
                runCatching { previewListState.scrollToItem(previewTargetBlock) }
            }
            // With the editor hidden, the preview stays the active pane and the effect ends.
            if (!editorVisible) return@LaunchedEffect
            activePane.value = Pane.EDITOR
            runCatching { editorScroll.scrollTo((targetLine * lineHeightPx).toInt()) }
        }
    }

    // 记住最后一次编辑区比例。
    LaunchedEffect(editorFraction) {
        // Only visible sizes are kept, so hiding the editor (fraction 0) does not overwrite the
        // size the top bar can restore.
        if (editorFraction > 0.001f) lastEditFraction = editorFraction
    }

    // 编辑器为活动面板时，预览跟随编辑器滚动。
    LaunchedEffect(syncScroll, activePane.value, blocks.size, editorVisible, previewVisible) {
        // activePane is a key, so switching panes cancels this collector and lets the other effect
        // take over. Both collectors never run together.
        if (!syncScroll || !editorVisible || !previewVisible) return@LaunchedEffect
        if (isHtml) return@LaunchedEffect
        if (activePane.value != Pane.EDITOR) return@LaunchedEffect
        snapshotFlow { editorScroll.value }.collect { scrollPx ->
            val topLine = (scrollPx / lineHeightPx).toInt()
            runCatching {
                previewListState.scrollToItem(blockIndexForLine(blocks, topLine))
            }
        }
    }

    // 预览为活动面板时，编辑器跟随预览滚动。
    LaunchedEffect(syncScroll, activePane.value, blocks.size, editorVisible, previewVisible) {
        if (
            !syncScroll || !editorVisible || !previewVisible ||
            isHtml || activePane.value != Pane.PREVIEW
        ) {
            return@LaunchedEffect
        }
        // Reacts to the preview's first visible item index only, not to the offset within that
        // item, so the editor moves in steps of whole blocks.
        snapshotFlow { previewListState.firstVisibleItemIndex }.collect {
            editorScroll.scrollTo((lineHeightPx * blockIndexForLine(blocks, it)).toInt())
        }
    }

    LaunchedEffect(query) {
        // Every new query starts again from its first hit.
        matchIndex = 0
    }

    // 带搜索词和行号打开时，把当前命中定位到该行的第一处。
    LaunchedEffect(content, query, searchOpen) {
        // Needs the search opened with an initial query, an unused pending line and at least one
        // hit. It reruns on content and searchOpen changes until all of these hold.
        if (searchOpen && initialSearchQuery != null && pendingInitialLine > 0 && searchHits.isNotEmpty()) {
            val targetLine = pendingInitialLine - 1
            // Each hit's first value is a start offset in content. Its line is compared with the
            // 1-based pending line minus one.
            val index = searchHits.indexOfFirst {
                lineNumberOf(content, it.first) == targetLine
            }
            // If no hit falls on that line, matchIndex keeps its reset value 0, the first hit. The
            // pending line is still cleared below.
            if (index >= 0) matchIndex = index
            pendingInitialLine = -1
        }
    }

    // 预览滚动到当前命中所在的块。
    LaunchedEffect(matchIndex, previewVisible, query, searchHits.size) {
        if (!previewVisible || searchHits.isEmpty() || query.isBlank()) return@LaunchedEffect
        // Clamps a stale index after hits shrink. For example, matchIndex 5 with only 3 hits uses
        // index 2.
        val index = matchIndex.coerceIn(0, searchHits.lastIndex)
        val line = lineNumberOf(content, searchHits[index].first)
        previewListState.animateScrollToItem(blockIndexForLine(blocks, line))
    }

    // 自动保存：内容与已保存内容不同时，等待 600ms 后写入。
    LaunchedEffect(editorValue?.text) {
        // Null means the note has not been read yet, so nothing is saved.
        val current = editorValue?.text ?: return@LaunchedEffect
        if (current == savedContent) return@LaunchedEffect
        saveState = SaveState.PENDING
        // Each text change restarts this effect and cancels the wait. Edits at 0, 300 and 500ms
        // give one save at about 1100ms. saveState stays PENDING the whole time.
        delay(600)
        repository.save(notePath, current)
        // Set only after the write returns, so an interrupted save leaves the text counted as
        // unsaved.
        savedContent = current
        saveState = SaveState.SAVED
        onNoteChanged()
    }

    // 搜索框出现后稍等再请求焦点。
    LaunchedEffect(searchOpen) {
        if (searchOpen) {
            // runCatching covers a focus request made before the search field's requester is
            // attached, which would otherwise throw.
            delay(120)
            runCatching { searchFocusRequester.requestFocus() }
        }
    }

    // 导出 Markdown 正文到用户选择的文件。
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/markdown")
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Reads the text when the picker returns, so edits made before choosing the file are
        // included.
        val text = editorValue?.text.orEmpty()
        scope.launch {
            withContext(Dispatchers.IO) {
                // Nothing is written if the resolver returns no stream. toByteArray() encodes the
                // text as UTF-8.
                context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
            }
        }
    }

    // 把正文导出为 PNG 图片。
    val imageExportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png")
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        val text = editorValue?.text.orEmpty()
        // Runs in the screen's composition scope, so leaving the screen cancels an export still in
        // progress.
        scope.launch { exportNoteImage(context, uri, text) }
    }

    // 导入图片并在光标处插入 Markdown 图片引用。
    val imageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // A null import result ends the action without touching the text.
            val relativePath = repository.importImage(uri, context) ?: return@launch
            // The editor value is read after the import finishes, so typing done during the import
            // is kept.
            val current = editorValue ?: return@launch
            val snippet = "![]($relativePath)"
            // min and max handle a reversed selection, and the snippet replaces whatever is
            // selected. For example, selection 10..14 with "a.png" gives "![](a.png)" (10 chars),
            // and the cursor lands at 20.
            val start = current.selection.min
            editorValue = current.copy(
                text = current.text.replaceRange(start, current.selection.max, snippet),
                selection = TextRange(start + snippet.length)
            )
            // The text change also starts the normal autosave.
            onNoteChanged()
        }
    }

    // 返回键先关闭搜索框。
    BackHandler(enabled = searchOpen) { searchOpen = false }

    // "work/plan.md" becomes "plan". A path without '/' or '.' is kept whole at that step.
    val noteTitle = notePath.substringAfterLast('/').substringBeforeLast('.')
    // HTML 预览的 baseUrl 指向笔记所在目录。
    val htmlBaseUrl = remember(notePath) {
        val root = File(context.filesDir, "notes").absolutePath
        "file://" + root + "/" + notePath.substringBeforeLast('/', "").let {
            if (it.isBlank()) "" else "$it/"
        }
    }

    // The theme counts as dark when the background luminance is below 0.5. This value is passed to
    // the body.
    val isDarkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f

    // ── Scaffold ────────────────────────────────────────
    val statusLine = when (saveState) {
        // Only letters and digits are counted, so spaces and punctuation are left out. "Hello, 世界"
        // counts as 7.
        SaveState.SAVED -> "已保存 · ${content.count { ch -> ch.isLetterOrDigit() }} 字"
        SaveState.PENDING -> "保存中…"
    }

    // 小地图排除 HTML 和超过 50000 字符的正文。
    val canShowMinimap = minimapEnabled && editorVisible && previewVisible && blocks.isNotEmpty() &&
        !isHtml && content.length < 50_000

    // The top bar gets plain values plus the undo/redo stacks and launchers. The body also gets
    // setter lambdas that write back into this screen's state.
    Scaffold(
        topBar = {
            NoteEditorTopBar(
                magnifierActive = showMagnifierEditor,
                collapsed = topBarCollapsed,
                openTabs = openTabs,
                notePath = notePath,
                onSelectTab = onSelectTab,
                onCloseTab = onCloseTab,
                onOpenSidebar = onOpenSidebar,
                isLandscape = isLandscape,
                fileName = noteTitle,
                statusText = statusLine,
                searchVisible = searchOpen,
                searchQuery = query,
                showEditor = editorVisible,
                editorFraction = editorFraction,
                onEditorFractionChange = onEditorFractionChange,
                keyboard = keyboard,
                onOpenLayout = onOpenLayout,
                lastEditorFraction = lastEditFraction,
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
                selectingForAi = selectingForAi,
                pendingAiSelection = pendingAiSelection,
                focusManager = focusManager,
                editorFocused = editorFocused
            )
        },
        content = { homePadding ->
            NoteEditorBody(
                homePadding = homePadding,
                backgroundImagePath = backgroundImagePath,
                backgroundOpacity = backgroundOpacity,
                searchOpen = searchOpen,
                query = query,
                searchHits = searchHits,
                matchIndex = matchIndex,
                editorVisible = editorVisible,
                editorScroll = editorScroll,
                editorFraction = editorFraction,
                lineHeightPx = lineHeightPx,
                innerPaddingPx = innerPaddingPx,
                previewVisible = previewVisible,
                blocks = blocks,
                previewListState = previewListState,
                isHtml = isHtml,
                editorValue = editorValue,
                content = content,
                notePath = notePath,
                syncScroll = syncScroll,
                activePane = activePane,
                draggingHandle = draggingHandle,
                onDraggingHandleChange = { draggingHandle = it },
                undoStack = undoStack,
                redoStack = redoStack,
                pendingAiSelection = pendingAiSelection,
                onEditorValueChange = { editorValue = it },
                onPendingAiSelectionChange = { pendingAiSelection = it },
                onSelectingForAiChange = { selectingForAi = it },
                editorWrap = editorWrap,
                showLineNumbers = showLineNumbers,
                onEditorFractionChange = onEditorFractionChange,
                htmlBaseUrl = htmlBaseUrl,
                selectingForAi = selectingForAi,
                isDarkTheme = isDarkTheme,
                highlightColor = highlightColor,
                imageLauncher = imageLauncher,
                editorFocused = editorFocused,
                onEditorFocusedChange = { editorFocused = it },
                editorFocusRequester = editorFocusRequester,
                searchFocusRequester = searchFocusRequester,
                onQueryChange = { query = it },
                onMatchIndexChange = { matchIndex = it },
                onSearchOpenChange = { searchOpen = it },
                onOpenGlobalSearch = onOpenGlobalSearch,
                scope = scope,
                context = context,
                showMinimap = canShowMinimap,
                tableOpen = tableOpen,
                tableInitial = tableInitial,
                onTableOpenChange = { tableOpen = it },
                onTableInitialChange = { tableInitial = it }
            )
        }
    )

    // Table insertion works like a typed edit. The prior value goes onto the undo stack, redo is
    // cleared, and the selection is replaced with the cursor placed after the inserted Markdown.
    if (tableOpen) {
        // The callback's first argument is ignored, and only the generated Markdown is inserted.
        TableEditorDialog(tableInitial, { tableOpen = false }) { _, markdown ->
            val current = editorValue
            if (current != null) {
                undoStack.add(current)
                redoStack.clear()
                val start = current.selection.min
                editorValue = current.copy(
                    text = current.text.replaceRange(start, current.selection.max, markdown),
                    selection = TextRange(start + markdown.length)
                )
            }
            tableOpen = false
        }
    }

    if (rewriteOpen) {
        AiRewriteDialog(rewriteOriginal, aiConfig, { rewriteOpen = false }) { rewritten ->
            val current = editorValue
            if (current != null) {
                // The saved range is clamped to the current text, which may have changed while the
                // dialog was open. With length 50, start 40 and end 60 give 40..50, and end is
                // never below start.
                val start = rewriteStart.coerceIn(0, current.text.length)
                val end = rewriteEnd.coerceIn(start, current.text.length)
                // The undo entry is the text before the rewrite, so one undo restores the original
                // passage.
                undoStack.add(current)
                redoStack.clear()
                editorValue = current.copy(
                    text = current.text.replaceRange(start, end, rewritten),
                    selection = TextRange(start + rewritten.length)
                )
            }
            rewriteOpen = false
        }
    }

    // The dialog closes before the async rename. A null path means failure and shows a toast,
    // while success hands the new path to the host.
    if (renameOpen) {
        AlertDialog(
            onDismissRequest = { renameOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        renameOpen = false
                        scope.launch {
                            // renameText is passed exactly as typed. The field hint says it leaves
                            // out the extension.
                            val newPath = repository.rename(notePath, renameText)
                            if (newPath != null) {
                                onNoteRenamed(newPath)
                            } else {
                                Toast.makeText(context, tr("重命名失败"), Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    enabled = renameText.isNotBlank()
                ) { Text(tr("重命名")) }
            },
            dismissButton = {
                TextButton(onClick = { renameOpen = false }) { Text(tr("取消")) }
            },
            title = { Text(tr("重命名笔记")) },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it },
                    label = { Text(tr("新名称")) },
                    supportingText = { Text(tr("不含扩展名")) },
                    singleLine = true
                )
            }
        )
    }

    // delete reports success as a boolean. Only on true does the host hear about the deletion.
    if (deleteOpen) {
        AlertDialog(
            onDismissRequest = { deleteOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteOpen = false
                        scope.launch {
                            if (repository.delete(notePath)) {
                                onNoteDeleted()
                            } else {
                                Toast.makeText(context, tr("删除失败"), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                ) { Text(tr("删除")) }
            },
            dismissButton = {
                TextButton(onClick = { deleteOpen = false }) { Text(tr("取消")) }
            },
            title = { Text(tr("删除笔记？")) },
            text = { Text(tr("「" + noteTitle + "」将被永久删除。")) }
        )
    }

    // Copied into a local val so the dialog's lambdas keep a non-null selection even after the
    // state is cleared.
    val selection = pendingAiSelection
    if (selection != null) {
        // Confirming clears both the pending selection and AI selection mode before handing the
        // selection off. Cancelling clears only the pending selection, so selection mode stays on.
        AlertDialog(
            onDismissRequest = { pendingAiSelection = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingAiSelection = null
                        selectingForAi = false
                        onAddSelectionToAi(selection)
                    }
                ) { Text(tr("加入 AI 对话")) }
            },
            dismissButton = {
                TextButton(onClick = { pendingAiSelection = null }) { Text(tr("取消")) }
            },
            title = { Text(tr("确认选区")) },
            text = {
                Column {
                    // The header shows the source, path and line range of the selection as stored.
                    Text(
                        tr(
                            selection.source + " · " + selection.notePath + " · 第 " +
                                selection.startLine + "-" + selection.endLine + " 行"
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Spacer(Modifier.height(8.dp))
                    // At most 500 characters and 10 lines are shown, and the full selection is
                    // still what gets sent on confirm.
                    Text(
                        selection.text.take(500),
                        fontFamily = FontFamily.Monospace,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 10,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    }
}
