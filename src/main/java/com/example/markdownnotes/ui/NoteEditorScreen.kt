/*
 * Loads one note from the repository into an editable TextFieldValue, shows a Markdown preview
 * parsed from a debounced copy of that text, and autosaves 600ms after the last edit. Coroutine
 * effects link the editor's pixel scroll and the preview's list index through an approximate line
 * height and blockIndexForLine, and only the active pane drives the other. Search hits, the jump
 * to an initial line, image import, export and the rename, delete, table, rewrite and AI-selection
 * dialogs all read and replace the same editorValue and undo/redo stacks. Most per-note state is
 * keyed on notePath, so opening another note starts it fresh. Layout is split between a top bar
 * and a body composable that get this state's holders and write back through them.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.markdownnotes.ai.AiConfig
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.ui.markdown.MarkdownBlock
import com.example.markdownnotes.ui.markdown.blockIndexForLine
import com.example.markdownnotes.ui.markdown.parseMarkdown
import com.example.markdownnotes.util.findMatches
import com.example.markdownnotes.util.lineNumberOf
import com.example.markdownnotes.util.lineStartOffset
import java.io.File
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlin.text.endsWith
import kotlin.text.isBlank
import kotlin.text.replaceRange
import kotlin.text.startsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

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
    val editorFocusedState = remember { mutableStateOf(false) }
    var editorFocused by editorFocusedState
    val topBarCollapsedState = rememberSaveable { mutableStateOf(false) }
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
    val editorValueState = remember(notePath) { mutableStateOf<TextFieldValue?>(null) }
    var editorValue by editorValueState
    val undoStack = remember(notePath) { mutableStateListOf<TextFieldValue>() }
    val redoStack = remember(notePath) { mutableStateListOf<TextFieldValue>() }
    // Holds the last text read or written. Autosave compares against it, so a freshly loaded note
    // is not written back.
    val savedContentState = remember(notePath) { mutableStateOf("") }
    var savedContent by savedContentState
    // Not keyed on notePath, so the last editor size carries over between notes. Starts at 1
    // (editor only).
    val lastEditFractionState = remember { mutableStateOf(1f) }
    var lastEditFraction by lastEditFractionState
    val saveStateState = remember { mutableStateOf(SaveState.SAVED) }
    var saveState by saveStateState
    val menuOpenState = remember { mutableStateOf(false) }
    // 重命名 / 删除对话框和重写的状态。
    val renameOpenState = remember { mutableStateOf(false) }
    var renameOpen by renameOpenState
    val renameTextState = remember { mutableStateOf("") }
    var renameText by renameTextState
    val deleteOpenState = remember { mutableStateOf(false) }
    var deleteOpen by deleteOpenState
    val rewriteOpenState = remember { mutableStateOf(false) }
    var rewriteOpen by rewriteOpenState
    // 重写的原文和要替换的范围。
    val rewriteOriginalState = remember { mutableStateOf("") }
    var rewriteOriginal by rewriteOriginalState
    val rewriteStartState = remember { mutableIntStateOf(0) }
    val rewriteEndState = remember { mutableIntStateOf(0) }
    val tableOpenState = remember { mutableStateOf(false) }
    val tableInitialState = remember { mutableStateOf<MarkdownTableData?>(null) }
    // 带着搜索词打开时直接显示搜索框。
    val searchOpenState = remember(notePath) { mutableStateOf(initialSearchQuery != null) }
    var searchOpen by searchOpenState
    val queryState = remember(notePath) { mutableStateOf(initialSearchQuery.orEmpty()) }
    var query by queryState
    val matchIndexState = remember(notePath) { mutableIntStateOf(0) }
    var matchIndex by matchIndexState
    // Set to -1 once used, so later edits or query changes never jump back to this line.
    var pendingInitialLine by remember(notePath) { mutableIntStateOf(initialSearchLine) }
    val draggingHandleState = remember { mutableStateOf(false) }
    // AI 选区模式和等待确认的选区。
    val selectingForAiState = remember { mutableStateOf(false) }
    var selectingForAi by selectingForAiState
    val pendingAiSelectionState = remember { mutableStateOf<AiSelection?>(null) }
    var pendingAiSelection by pendingAiSelectionState

    // ── 文档、搜索和保存 ───────────────────────────────

    // 读取笔记；「标题+空行」的模板把光标放到文末，其余笔记放在开头。
    LaunchedEffect(notePath, reloadTick) {
        // Also reruns on reloadTick. Each read replaces the whole value, including the cursor,
        // unless the file still holds the text last read or written while edits wait for the
        // autosave: then the reload keeps them.
        val loaded = repository.read(notePath)
        if (loaded == savedContent && editorValue?.text?.equals(savedContent) == false) return@LaunchedEffect
        // matches() needs the whole text to fit. "# Idea\n\n" is a template, so the cursor goes to
        // 8. "# Idea\n\nbody" is not a template, so the cursor goes to 0.
        val isTemplate = loaded.matches(Regex("^#[^\\n]*\\n\\n"))
        editorValue = TextFieldValue(
            text = loaded,
            selection = TextRange(if (isTemplate) loaded.length else 0)
        )
        savedContent = loaded
        // The text now matches the file, so a replaced edit's wait no longer shows as pending.
        saveState = SaveState.SAVED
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
                }.first { isPreviewVisible(previewTargetBlock, it) }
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
        snapshotFlow { editorScroll.value }.collect(PreviewScrollCollector(lineHeightPx, blocks, previewListState))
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
        snapshotFlow { previewListState.firstVisibleItemIndex }.collect(EditorScrollCollector(blocks, lineHeightPx, editorScroll))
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

    // Leaving the note (another note opens, or the screen goes) within the wait cancels the effect
    // above, so the pending text is written here, before a next screen reads the file.
    DisposableEffect(notePath) {
        onDispose {
            val pending = editorValue?.text
            if (pending != null && pending != savedContent) runBlocking { repository.save(notePath, pending) }
        }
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
        // Reads the text when the picker returns, so edits made before choosing the file are
        // included.
        onExportUri(scope, editorValueState, context, uri)
    }

    // 把正文导出为 PNG 图片。
    val imageExportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png")
    ) { uri: Uri? ->
        // Runs in the screen's composition scope, so leaving the screen cancels an export still in
        // progress.
        onImageExportUri(scope, editorValueState, context, uri)
    }

    // 导入图片并在光标处插入 Markdown 图片引用。
    val imageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        // The editor value is read after the import finishes, so typing done during the import
        // is kept. The text change also starts the normal autosave.
        onImagePicked(scope, repository, context, onNoteChanged, editorValueState, uri)
    }

    // 返回键先关闭搜索框。
    BackHandler(enabled = searchOpen) { searchOpen = false }

    // "work/plan.md" becomes "plan". A path without '/' or '.' is kept whole at that step.
    val noteTitle = notePath.substringAfterLast('/').substringBeforeLast('.')
    // HTML 预览的 baseUrl 指向笔记所在目录。
    val htmlBaseUrl = remember(notePath) {
        val root = repository.notesDirFor(repository.currentLibrary).absolutePath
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

    // The top bar and the body get the state holders, the undo/redo stacks and the launchers, and
    // write back into this screen's state through them.
    Scaffold(
        topBar = {
            NoteEditorTopBar(
                magnifierActive = showMagnifierEditor,
                topBarCollapsed = topBarCollapsedState,
                openTabs = openTabs,
                notePath = notePath,
                onSelectTab = onSelectTab,
                onCloseTab = onCloseTab,
                onOpenSidebar = onOpenSidebar,
                isLandscape = isLandscape,
                fileName = noteTitle,
                statusText = statusLine,
                searchVisible = searchOpenState,
                searchQuery = queryState,
                showEditor = editorVisible,
                editorFraction = editorFraction,
                onEditorFractionChange = onEditorFractionChange,
                keyboard = keyboard,
                onOpenLayout = onOpenLayout,
                lastEditorFraction = lastEditFractionState,
                menuOpen = menuOpenState,
                undoStack = undoStack,
                editorValue = editorValueState,
                redoStack = redoStack,
                savedContent = savedContentState,
                scope = scope,
                repository = repository,
                onNoteChanged = onNoteChanged,
                context = context,
                exportLauncher = exportLauncher,
                imageExportLauncher = imageExportLauncher,
                onOpenAi = onOpenAi,
                onOpenSettings = onOpenSettings,
                saveState = saveStateState,
                renameText = renameTextState,
                renameOpen = renameOpenState,
                deleteOpen = deleteOpenState,
                rewriteOriginal = rewriteOriginalState,
                rewriteStart = rewriteStartState,
                rewriteEnd = rewriteEndState,
                rewriteOpen = rewriteOpenState,
                selectionMode = selectingForAiState,
                selectionDraft = pendingAiSelectionState,
                focusManager = focusManager,
                editorFocused = editorFocusedState
            )()
        },
        content = { innerPadding ->
            NoteEditorScreenBody(
                backgroundImagePath = backgroundImagePath,
                backgroundOpacity = backgroundOpacity,
                searchVisible = searchOpenState,
                searchQuery = queryState,
                matches = searchHits,
                activeMatch = matchIndexState,
                showEditor = editorVisible,
                editorScroll = editorScroll,
                editorFraction = editorFraction,
                lineHeightPx = lineHeightPx,
                editorTopPaddingPx = innerPaddingPx,
                showPreview = previewVisible,
                blocks = blocks,
                previewListState = previewListState,
                isHtmlNote = isHtml,
                editorValue = editorValueState,
                content = content,
                notePath = notePath,
                syncScroll = syncScroll,
                activePane = activePane,
                draggingHandle = draggingHandleState,
                undoStack = undoStack,
                redoStack = redoStack,
                selectionDraft = pendingAiSelectionState,
                selectionMode = selectingForAiState,
                editorWrap = editorWrap,
                showLineNumbers = showLineNumbers,
                onEditorFractionChange = onEditorFractionChange,
                htmlBaseUrl = htmlBaseUrl,
                isDarkTheme = isDarkTheme,
                highlightColor = highlightColor,
                imagePicker = imageLauncher,
                editorFocused = editorFocusedState,
                editorFocus = editorFocusRequester,
                searchFocus = searchFocusRequester,
                onOpenGlobalSearch = onOpenGlobalSearch,
                scope = scope,
                context = context,
                showMinimap = canShowMinimap,
                tableOpen = tableOpenState,
                tableInitial = tableInitialState
            )(innerPadding)
        }
    )

    if (rewriteOpen) {
        AiRewriteDialog(rewriteOriginal, aiConfig, { rewriteOpen = false }) { rewritten ->
            // The saved range is clamped to the current text, which may have changed while the
            // dialog was open. The undo entry is the text before the rewrite, so one undo restores
            // the original passage.
            rewriteApplyResult(undoStack, redoStack, editorValueState, rewriteStartState, rewriteEndState, rewriteOpenState, rewritten)
        }
    }

    // The dialog closes before the async rename. A failure shows a toast, while success hands the
    // new path to the host.
    if (renameOpen) {
        AlertDialog(
            onDismissRequest = { renameOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        renameOpen = false
                        // The field hint says the name leaves out the extension.
                        scope.launch { renameNote(repository, notePath, renameTextState, onNoteRenamed, context) }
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

    // delete throws on failure. Only when it returns does the host hear about the deletion.
    if (deleteOpen) {
        AlertDialog(
            onDismissRequest = { deleteOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteOpen = false
                        scope.launch { deleteNote(repository, notePath, onNoteDeleted, context) }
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

/**
 * Toggles the markdown checkbox on [line] (0-based) between checked and unchecked
 * form. The rest of the line is left as it is and the selection is clamped to the
 * new text.
 */
internal fun toggleCheckItem(editorValue: MutableState<TextFieldValue?>, line: Int, check: Boolean) {
    val current = editorValue.value ?: return
    val parts = current.text.split('\n').toMutableList()
    if (line !in parts.indices) return
    val prefix = Regex("""^(\s*(?:[-*+]|(?:\d{1,9}|[A-Za-z])[.)])\s+)\[(?:[ xX])\]""")
        .find(parts[line]) ?: return
    val replacement = prefix.groupValues[1] + if (check) "[x]" else "[ ]"
    parts[line] = replacement + parts[line].substring(prefix.range.last + 1)
    val newText = parts.joinToString("\n")
    val s = current.selection
    editorValue.value = current.copy(
        text = newText,
        selection = TextRange(
            s.start.coerceAtMost(newText.length),
            s.end.coerceAtMost(newText.length)
        )
    )
}

/**
 * Maps the source selection (in editor coordinates) to a 1-based line range.
 * The mapping is approximate: the scroll offset, top padding and [lineHeightPx]
 * turn pixel-y into a line index.
 */
internal fun selectionFromEditor(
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
    return AiSelection(notePath, firstLine + 1, lastLine + 1, text, "编辑区")
}

/** Same idea but for the preview list — block-level granularity. */
internal fun selectionFromPreview(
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
    return AiSelection(notePath, startLine + 1, endLine + 1, text, "预览区")
}

/*
 * Helpers for a note editor screen that work on Compose state objects passed in by the caller and
 * own no state themselves. Text changes go through editorValue. recordEdit, tableApplyResult and
 * rewriteApplyResult push the prior value onto an undo stack capped at 80 entries and clear the
 * redo stack, while undoEdit and redoEdit move values between the two stacks. saveNow, the URI
 * handlers and seekTo launch their work on the given scope, so side effects happen after the call
 * returns. goToMatch steps through search hits and mirrors the current hit into the editor
 * selection.
 */
internal fun saveNow(
    scope: CoroutineScope,
    editorValue: MutableState<TextFieldValue?>,
    savedContent: MutableState<String>,
    repository: NoteRepository,
    notePath: String,
    onNoteChanged: () -> Unit,
    context: Context,
    saveState: MutableState<SaveState>,
) {
    // Nothing is saved without an editor value, and unchanged text skips the launch. savedContent
    // is set only after repository.save returns, so if save throws, the text still counts as
    // unsaved.
    val text = editorValue.value?.text ?: return
    if (text == savedContent.value) return
    scope.launch {
        repository.save(notePath, text)
        savedContent.value = text
        saveState.value = SaveState.SAVED
        onNoteChanged()
        Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
    }
}

/** Writes text to the note on scope; saveState stays PENDING until the write is done. */
internal fun saveMarkdown(
    scope: CoroutineScope,
    repository: NoteRepository,
    notePath: String,
    text: String,
    saveState: MutableState<SaveState>,
) {
    saveState.value = SaveState.PENDING
    scope.launch {
        repository.save(notePath, text)
        saveState.value = SaveState.SAVED
    }
}

internal fun goToMatch(
    matches: List<IntRange>,
    showEditor: Boolean,
    activeMatch: MutableIntState,
    editorValue: MutableState<TextFieldValue?>,
    editorFocus: FocusRequester,
    delta: Int,
) {
    if (matches.isEmpty()) return
    // Wraps both ways. With 5 matches, index 0 and delta -1 gives ((-1 % 5) + 5) % 5 = 4, and
    // index 4 with delta 1 gives 0. The extra + size offsets Kotlin's negative remainder.
    activeMatch.intValue = ((activeMatch.intValue + delta) % matches.size + matches.size) % matches.size
    // 编辑器可见时，把选区移到当前命中处
    if (showEditor) {
        val r = matches[activeMatch.intValue]
        // IntRange.last is inclusive, so one is added to get TextRange's exclusive end.
        editorValue.value = editorValue.value?.copy(selection = TextRange(r.first, r.last + 1))
        // runCatching swallows a failed focus request, and the index and selection are already
        // updated.
        runCatching { editorFocus.requestFocus() }
    }
}

internal fun openSearch(
    searchVisible: MutableState<Boolean>,
    searchQuery: MutableState<String>,
) {
    searchVisible.value = true
    // Every opening starts from an empty query.
    searchQuery.value = ""
}

internal fun onExportUri(
    scope: CoroutineScope,
    editorValue: MutableState<TextFieldValue?>,
    context: Context,
    uri: Uri?,
) {
    // A null uri exports nothing. A missing editor value exports an empty string.
    if (uri == null) return
    val text = editorValue.value?.text ?: ""
    scope.launch { exportText(context, uri, text) }
}

internal fun onImageExportUri(
    scope: CoroutineScope,
    editorValue: MutableState<TextFieldValue?>,
    context: Context,
    uri: Uri?,
) {
    if (uri == null) return
    // Same rule as onExportUri: no uri, no export, and empty text when there is no editor value.
    val text = editorValue.value?.text ?: ""
    scope.launch { exportImage(context, text, uri) }
}

internal fun onImagePicked(
    scope: CoroutineScope,
    repository: NoteRepository,
    context: Context,
    onNoteChanged: () -> Unit,
    editorValue: MutableState<TextFieldValue?>,
    uri: Uri?,
) {
    // No upload starts without a uri. editorValue is handed on to the upload routine.
    if (uri == null) return
    scope.launch { pickImage(repository, uri, context, onNoteChanged, editorValue) }
}

/** 按源码字符串的逻辑行比例定位；同步滚动时两侧都跳转，否则只跳转当前面板。 */
internal fun seekTo(
    content: String,
    lineHeightPx: Float,
    editorScroll: ScrollState,
    blocks: List<MarkdownBlock>,
    scope: CoroutineScope,
    syncScroll: Boolean,
    previewListState: LazyListState,
    activePane: MutableState<Pane>,
    fraction: Float,
) {
    // For "a\nb\nc" there are 3 lines, and fraction 0.5 gives round(0.5 × 2) = 1, the second line.
    // Empty content still counts as one line, so targetLine is 0.
    val totalLines = (content.count { it == '\n' } + 1).coerceAtLeast(1)
    val targetLine = (fraction.coerceIn(0f, 1f) * (totalLines - 1)).roundToInt()
    // 编辑器滚动：按行高×行号近似像素偏移
    val editorTarget = (targetLine * lineHeightPx)
        .toInt()
        .coerceIn(0, editorScroll.maxValue)
    // 预览滚动：目标行对应的块索引
    val previewIndex = blockIndexForLine(blocks, targetLine)
    scope.launch {
        // The pane is checked when the coroutine runs, not when seekTo is called.
        if (syncScroll) {
            editorScroll.scrollTo(editorTarget)
            previewListState.scrollToItem(previewIndex)
        } else if (activePane.value == Pane.EDITOR) {
            editorScroll.scrollTo(editorTarget)
        } else {
            previewListState.scrollToItem(previewIndex)
        }
    }
}

/** 记录一次编辑到撤销栈（相同文本不记录）。 */
internal fun recordEdit(
    undoStack: SnapshotStateList<TextFieldValue>,
    redoStack: SnapshotStateList<TextFieldValue>,
    editorValue: MutableState<TextFieldValue?>,
    newValue: TextFieldValue,
) {
    val old = editorValue.value
    // Only text changes touch the stacks. Selection-only updates replace editorValue without
    // recording, so undo skips cursor moves.
    if (old != null && old.text != newValue.text) {
        // If the top entry already has this text, old is not pushed again.
        if (undoStack.lastOrNull()?.text != old.text) {
            undoStack.add(old)
            // Past 80 entries the oldest is dropped.
            if (undoStack.size > 80) undoStack.removeAt(0)
        }
        redoStack.clear()
    }
    editorValue.value = newValue
}

internal fun undoEdit(
    undoStack: SnapshotStateList<TextFieldValue>,
    redoStack: SnapshotStateList<TextFieldValue>,
    editorValue: MutableState<TextFieldValue?>,
) {
    // Stops with no change if there is no editor value or the stack is empty. The current value
    // goes onto the opposite stack, so the step can be reversed.
    val current = editorValue.value ?: return
    val previous = undoStack.removeLastOrNull() ?: return
    redoStack.add(current)
    editorValue.value = previous
}

internal fun redoEdit(
    redoStack: SnapshotStateList<TextFieldValue>,
    undoStack: SnapshotStateList<TextFieldValue>,
    editorValue: MutableState<TextFieldValue?>,
) {
    val current = editorValue.value ?: return
    val next = redoStack.removeLastOrNull() ?: return
    undoStack.add(current)
    editorValue.value = next
}

/** 用表格的 Markdown 替换原表格所在行，没有有效原表格时插入到光标所在行。 */
internal fun tableApplyResult(
    undoStack: SnapshotStateList<TextFieldValue>,
    redoStack: SnapshotStateList<TextFieldValue>,
    editorValue: MutableState<TextFieldValue?>,
    tableOpen: MutableState<Boolean>,
    data: MarkdownTableData,
    markdown: String,
) {
    val current = editorValue.value
    if (current != null) {
        val lines = current.text.split('\n').toMutableList()
        val newLines = markdown.lines()
        val start: Int
        // The old range is replaced only when it lies inside the current lines. For example,
        // startLine 2 and endLine 4 remove three lines at index 2, and the new lines are inserted
        // there.
        if (data.startLine >= 0 && data.endLine >= data.startLine && data.endLine < lines.size) {
            start = data.startLine
            val endExclusive = data.endLine + 1
            repeat(endExclusive - start) { lines.removeAt(start) }
            lines.addAll(start, newLines)
        } else {
            // The cursor line is the number of newlines before the selection start. In
            // "ab\ncd\nefg" at offset 7 that is 2, so the table goes before the third line.
            val beforeCursor = current.text.substring(0, current.selection.start.coerceIn(0, current.text.length))
            val cursorLine = beforeCursor.count { it == '\n' }.coerceIn(0, lines.size)
            start = cursorLine
            lines.addAll(cursorLine, newLines)
        }
        val updated = lines.joinToString("\n")
        // 光标放到表格第一行的开头
        var cursorOffset = 0
        // Each earlier line adds its length plus one newline. With "ab" and "cd" before start, the
        // offset is 6.
        for (line in lines.take(start)) {
            cursorOffset += line.length + 1
        }
        // Unlike recordEdit, this always pushes, even when the text is unchanged.
        undoStack.add(current)
        if (undoStack.size > 80) undoStack.removeAt(0)
        redoStack.clear()
        editorValue.value = current.copy(
            text = updated,
            selection = TextRange(cursorOffset.coerceIn(0, updated.length)),
        )
    }
    // The dialog flag is cleared even when there is no editor value.
    tableOpen.value = false
}

internal fun rewriteApplyResult(
    undoStack: SnapshotStateList<TextFieldValue>,
    redoStack: SnapshotStateList<TextFieldValue>,
    editorValue: MutableState<TextFieldValue?>,
    rewriteStart: MutableIntState,
    rewriteEnd: MutableIntState,
    rewriteOpen: MutableState<Boolean>,
    newText: String,
) {
    val current = editorValue.value
    if (current != null) {
        // Clamping keeps the substrings in bounds. With text length 10, start 4 and end 20, s is 4
        // and e is 10, so the tail is replaced.
        val s = rewriteStart.intValue.coerceIn(0, current.text.length)
        val e = rewriteEnd.intValue.coerceIn(s, current.text.length)
        val newFull = current.text.substring(0, s) + newText + current.text.substring(e)
        undoStack.add(current)
        if (undoStack.size > 80) undoStack.removeAt(0)
        redoStack.clear()
        // The inserted text is left selected.
        editorValue.value = current.copy(
            text = newFull,
            selection = TextRange(s, s + newText.length),
        )
    }
    rewriteOpen.value = false
}

/*
 * Builds the hint bar shown during box-selection mode and two helpers that rebuild markdown source
 * from parsed blocks and count the lines that source spans. For any block type it does not count
 * directly, blockLineCount counts the newlines in blockPlainText's output, so the two must agree
 * on how each block form is laid out.
 */
// Hint bar shown while box-selection mode is active, with a button to leave the mode.
@Composable
internal fun SelectionHintBar(onCancel: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.primaryContainer) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight of 1f lets the hint take all width left over, so the button stays at the
            // end of the row even though the arrangement is Start.
            Text(
                text = tr("框选模式：在编辑区或预览区拖动，松手后点「添加到 AI」"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall
            )
            // Leaving the mode is left to the caller through onCancel.
            TextButton(onClick = onCancel) { Text(tr("完成")) }
        }
    }
}

// Turns a parsed block back into its markdown source form.
internal fun blockPlainText(block: MarkdownBlock): String = when (block) {
    is MarkdownBlock.Heading -> "#".repeat(block.level) + " " + block.text
    is MarkdownBlock.Paragraph -> block.text
    is MarkdownBlock.Quote -> block.text.lineSequence().joinToString("\n") { "> $it" }
    is MarkdownBlock.Bullet -> "- ${block.text}"
    is MarkdownBlock.Numbered -> "${block.marker} ${block.text}"
    is MarkdownBlock.CheckItem -> "- [${if (block.checked) "x" else " "}] ${block.text}"
    is MarkdownBlock.Code -> block.code
    is MarkdownBlock.Divider -> "---"
    is MarkdownBlock.Image -> "![${block.alt}](${block.source})"
    is MarkdownBlock.Table -> buildString {
        // With headers A and B this writes "| A | B |".
        append("| "); append(block.headers.joinToString(" | ")); append(" |")
        // Every header is replaced by "---" so the separator has the same column count, as in "|
        // --- | --- |".
        append("\n| "); append(block.headers.joinToString(" | ") { "---" }); append(" |")
        // Each row starts on a new line with no trailing newline, so two rows give four lines in
        // all, matching rows.size + 2 in blockLineCount.
        block.rows.forEach { row -> append("\n| "); append(row.joinToString(" | ")); append(" |") }
    }
}

// Number of source lines a block occupies; tables add a header and a separator line.
internal fun blockLineCount(block: MarkdownBlock): Int = when (block) {
    is MarkdownBlock.Code -> block.code.count { it == '\n' } + 1
    is MarkdownBlock.Table -> block.rows.size + 2
    is MarkdownBlock.Divider -> 1
    is MarkdownBlock.Heading -> 1
    is MarkdownBlock.Image -> 1
    else -> blockPlainText(block).count { it == '\n' } + 1
}

/*
 * Draws a vertical drag handle that resizes a two-pane split by reporting a width fraction from 0
 * to 1. The caller owns both the fraction and the dragging flag and must pass back what
 * onFractionChange and onDraggingChange report. During a gesture the handle keeps its own running
 * fraction, so drag deltas add up without waiting for recomposition. On release, values near
 * either edge snap to 0 or 1.
 */
@Composable
internal fun SplitHandle(
    fraction: Float,
    availableWidthPx: Float,
    dragging: Boolean,
    onDraggingChange: (Boolean) -> Unit,
    onFractionChange: (Float) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Lets the long-lived pointer coroutine read the newest fraction at drag start without
    // restarting whenever the fraction changes.
    val currentFraction = rememberUpdatedState(fraction)
    // Running fraction for one gesture, reseeded from the caller's value at each drag start.
    var dragFraction by remember { mutableStateOf(fraction) }

    // pointerInput is keyed on availableWidthPx, so the detector restarts and divides by the new
    // width when the width changes.
    Box(
        modifier = Modifier
            .width(16.dp)
            .fillMaxHeight()
            .pointerInput(availableWidthPx) {
                // A cancelled drag only clears the dragging flag and does no snapping, so the last
                // reported fraction stands.
                detectDragGestures(
                    onDragStart = {
                        dragFraction = currentFraction.value
                        onDraggingChange(true)
                    },
                    onDragEnd = {
                        onDraggingChange(false)
                        // Snap to fully collapsed or fully expanded near the edges
                        val settled = dragFraction
                        when {
                            // Example: releasing at 0.05 reports 0, and 0.08 itself also snaps.
                            settled <= 0.08f -> onFractionChange(0f)
                            settled >= 0.92f -> onFractionChange(1f)
                            else -> onFractionChange(settled)
                        }
                    },
                    onDragCancel = { onDraggingChange(false) },
                    onDrag = { change, drag ->
                        change.consume()
                        if (availableWidthPx > 0f) {
                            // Example: a 50 px drag to the right on a 1000 px width adds 0.05.
                            // Clamping keeps the result in 0..1, and the zero-width check avoids
                            // dividing by zero.
                            dragFraction = (dragFraction + drag.x / availableWidthPx).coerceIn(0f, 1f)
                            onFractionChange(dragFraction)
                        }
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .width(if (dragging) 2.dp else 1.dp)
                .fillMaxHeight()
                .padding(vertical = 10.dp)
                .background(if (dragging) colors.primary.copy(alpha = 0.6f) else colors.outlineVariant.copy(alpha = 0.6f)),
        )
        // The grip sits over the line's centre because of the outer Box's centre alignment.
        Column(
            modifier = Modifier
                .background(colors.surface, RoundedCornerShape(6.dp))
                .padding(horizontal = 3.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            repeat(3) {
                Box(
                    modifier = Modifier
                        .size(3.dp)
                        .background(
                            if (dragging) colors.primary else colors.onSurfaceVariant.copy(alpha = 0.7f),
                            CircleShape,
                        ),
                )
            }
        }
    }
}

/*
 * Renders a monospace Markdown editor in which the text field, an optional line-number gutter and
 * a placeholder share one Box. Highlighting comes from a visual transformation chosen by the
 * search query, highlight color and theme brightness. The gutter has to know where each source
 * line starts vertically. Those positions come from the text field's own layout callback when it
 * matches the current line count, and otherwise from an estimate. The gutter Canvas does not
 * scroll, so it subtracts the field's vertical scroll offset itself.
 */
/*
 * MarkdownEditorField: a monospace editor with syntax highlighting,
 * optional line numbers, and a placeholder.
 */
@Composable
internal fun MarkdownEditorField(
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit,
        searchQuery: String?,
        highlightColor: Color,
        focusRequester: FocusRequester,
        scrollState: ScrollState,
        onFocused: () -> Unit,
        onFocusChanged: (Boolean) -> Unit,
        wrap: Boolean,
        showLineNumbers: Boolean,
        modifier: Modifier = Modifier
) {
        val colors = MaterialTheme.colorScheme
        // A background whose luminance is below one half counts as dark, and that picks the
        // darker-theme color set for headings, emphasis and links.
        val isDarkEditor = colors.background.luminance() < 0.5f
        // Texts longer than 60,000 characters get no syntax transformation at all, so large notes
        // are shown plain.
        val heavyDocument = value.text.length > 60_000
        val transformation =
                remember(searchQuery, highlightColor, isDarkEditor, heavyDocument) {
                        if (heavyDocument) {
                                VisualTransformation.None
                        } else {
                                MarkdownSyntaxTransformation(
                                        query = searchQuery,
                                        highlightColor = highlightColor.copy(alpha = 0.50f),
                                        markerColor = if (isDarkEditor) Color(0xFFFFB74D) else Color(0xFF1565C0),
                                        codeColor = if (isDarkEditor) Color(0xFF80CBC4) else Color(0xFF00695C),
                                        linkColor = if (isDarkEditor) Color(0xFFCE93D8) else Color(0xFF6A1B9A)
                                )
                        }
                }
        val horizontalScroll = rememberScrollState()
        val density = LocalDensity.current
        // This has to equal the 23.sp lineHeight in both measureStyle and the field's textStyle,
        // because fixed-height estimates multiply a line index by it.
        val lineHeightPx = with(density) { 23.sp.toPx() }
        val measurer = rememberTextMeasurer()
        // Mirrors the field's font size, family and line height so separately measured lines wrap
        // and stack as they do in the field.
        val measureStyle = TextStyle(fontSize = 15.sp, fontFamily = FontFamily.Monospace, lineHeight = 23.sp)
        // Pixel width of the text field, written by onSizeChanged and used as the wrap width for
        // fallback measurement. It stays 0 until the first size pass.
        var textWidth by remember { mutableStateOf(0) }
        // Exact per-source-line tops taken from the field's last text layout. They may lag one
        // layout behind the current text.
        var layoutLineTops by remember { mutableStateOf<List<Float>>(emptyList()) }
        // Estimated tops used until layoutLineTops matches the text. Each entry is the top of one
        // source line (split on newline), not of one visual row.
        val fallbackLineTops = remember(value.text, textWidth, wrap, lineHeightPx) {
                val lines = value.text.split('\n')
                // With wrapping on and a known width, each line is measured alone at that width
                // and the heights are summed. For example, rows of 23, 46 and 23 px give tops 0,
                // 23 and 69.
                if (wrap && textWidth > 0) {
                        var top = 0f
                        lines.map { line ->
                                val start = top
                                val measured = measurer.measure(
                                        text = AnnotatedString(line.ifEmpty { " " }),
                                        style = measureStyle,
                                        constraints = Constraints(maxWidth = textWidth)
                                )
                                top += measured.size.height
                                start
                        }
                } else {
                        lines.indices.map { index -> index * lineHeightPx }
                }
        }
        // Layout tops are used only when their count equals newlines plus one. For example, after
        // typing a newline into "a\nb" the count becomes 3 while the old list has 2, so the
        // estimate is used until the next layout callback.
        val lineTops = if (layoutLineTops.size == value.text.count { it == '\n' } + 1) layoutLineTops else fallbackLineTops

        Box(
                modifier = modifier.padding(horizontal = 0.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
        ) {
                Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                ) {
                        if (showLineNumbers) {
                                val numberStyle = TextStyle(
                                        color = colors.onSurfaceVariant.copy(alpha = 0.65f),
                                        fontSize = 11.sp,
                                        fontFamily = FontFamily.Monospace
                                )
                                // Builds the gutter's draw lambda again whenever the text, tops,
                                // scroll state, row height, measurer or style changes.
                                val drawLineNumbers: DrawScope.() -> Unit = remember(value, lineTops, scrollState, lineHeightPx, measurer, numberStyle) {
                                        {
                                                // Draws each line number next to its line, following the vertical scroll.
                                                val totalLines = value.text.count { it == '\n' } + 1
                                                // Reading scrollState.value inside the draw lambda
                                                // keeps the numbers aligned with the text field's
                                                // vertical scroll.
                                                val scrollOffset = scrollState.value.toFloat()
                                                for (lineIndex in 0 until totalLines) {
                                                        val top = lineTops.getOrElse(lineIndex) { lineIndex * lineHeightPx }
                                                        // The next line's top marks the bottom of this one.
                                                        // For the last line, or a missing entry, it falls
                                                        // back to one fixed row below.
                                                        val bottom = lineTops.getOrElse(lineIndex + 1) { top + lineHeightPx }
                                                        // Shifts into gutter coordinates and never places a
                                                        // label higher than one row above the top edge.
                                                        val clampedTop = (top - scrollOffset).coerceAtLeast(-lineHeightPx)
                                                        // Tops only increase with the line index, so once a
                                                        // label would start below the canvas no later line
                                                        // can be visible.
                                                        if (clampedTop > size.height) break
                                                        val label = measurer.measure(text = AnnotatedString((lineIndex + 1).toString()), style = numberStyle)
                                                        // The number's right edge sits at 44dp inside the
                                                        // 46dp gutter. It is centered vertically across the
                                                        // whole span of its source line, so a line wrapped
                                                        // over 46 px with a 14 px label is drawn 16 px below
                                                        // its top.
                                                        drawText(label, topLeft = Offset(44.dp.toPx() - label.size.width, clampedTop + ((bottom - top) - label.size.height) / 2f))
                                                }
                                        }
                                }
                                Canvas(modifier = Modifier.width(46.dp).fillMaxHeight(), onDraw = drawLineNumbers)
                        }
                        // Takes all width left after the gutter. Its padding shifts the field but
                        // not the gutter, whose tops are read from the field's own layout.
                        Box(
                                modifier = Modifier.weight(1f).fillMaxHeight().padding(start = 6.dp, end = 18.dp)
                        ) {
                                BasicTextField(
                                        value = value,
                                        onValueChange = onValueChange,
                                        modifier =
                                                Modifier
                                                        .fillMaxWidth()
                                                        .onSizeChanged { textWidth = it.width }
                                                        .then(if (wrap) Modifier else Modifier.horizontalScroll(horizontalScroll))
                                                        .verticalScroll(scrollState)
                                                        .focusRequester(focusRequester)
                                                        .onFocusChanged {
                                                                // onFocused runs only when focus is gained, and
                                                                // always before onFocusChanged, which gets both
                                                                // gains and losses.
                                                                if (it.isFocused) {
                                                                        onFocused()
                                                                }
                                                                onFocusChanged(it.isFocused)
                                                        },
                                        textStyle = TextStyle(color = colors.onSurface, fontSize = 15.sp, fontFamily = FontFamily.Monospace, lineHeight = 23.sp),
                                        visualTransformation = transformation,
                                        onTextLayout = remember(value) {
                                                { layout: TextLayoutResult ->
                                                        // Offsets where each source line starts
                                                        val starts = mutableListOf(0)
                                                        // Records the character offset after each newline,
                                                        // giving the start offset of every source line. A
                                                        // trailing newline adds a start equal to the text
                                                        // length.
                                                        value.text.forEachIndexed { index, char ->
                                                                if (char == '\n') starts.add(index + 1)
                                                        }
                                                        // Maps each line start to the top of the layout row
                                                        // that contains it, giving one top per source line
                                                        // even when lines wrap.
                                                        val tops = starts.map { offset -> layout.getLineTop(layout.getLineForOffset(offset)) }
                                                        // Writes state only when the tops differ from those
                                                        // already stored.
                                                        if (tops != layoutLineTops) layoutLineTops = tops
                                                }
                                        },
                                        cursorBrush = SolidColor(colors.primary)
                                )
                                // The placeholder is drawn over the empty field at the same
                                // top-left position and disappears with the first character.
                                if (value.text.isEmpty()) {
                                        Text(
                                                text = tr("开始写 Markdown…"),
                                                style = TextStyle(color = colors.onSurfaceVariant.copy(alpha = 0.6f), fontSize = 15.sp, fontFamily = FontFamily.Monospace)
                                        )
                                }
                        }
                }
        }
}

/*
 * Holds the editor's gutter drawing and its collapsed top bar. drawLineNumbers takes per-line
 * top offsets in content pixels, subtracts the scroll offset and draws labels only for lines
 * near the viewport. CollapsedEditorTopBar only reports an expand request through its callback and
 * keeps no state of its own.
 */
// Draws right-aligned 1-based line numbers for the lines inside the scrolled viewport.
internal fun drawLineNumbers(
    value: TextFieldValue,
    layoutLineTops: List<Float>,
    lineHeightPx: Float,
    scrollState: ScrollState,
    textMeasurer: TextMeasurer,
    lineNumberStyle: TextStyle,
    drawScope: DrawScope,
) {
    // Line count is newlines plus one, so empty text counts 1 line and "a\nb\n" counts 3.
    val content = value.text
    var totalLines = 1
    for (index in content.indices) {
        if (content[index] == '\n') {
            totalLines += 1
        }
    }
    // One line height of slack above the top edge keeps a partly scrolled-off line numbered.
    val verticalPadding = lineHeightPx

    // With lineHeight 40, scroll 100 and tops 0, 40, 80, the shifted tops are -100, -60 and -20,
    // so the first visible line is 2. If nothing matches, the -1 result becomes 0.
    val firstVisible = layoutLineTops.indexOfFirst { top ->
        top - scrollState.value > -verticalPadding
    }.coerceAtLeast(0)
    val lastVisibleIndex = layoutLineTops.indexOfLast { top ->
        top - scrollState.value < drawScope.size.height
    }
    // If no top lies above the bottom edge, including an empty list, drawing runs to the last text
    // line.
    val lastVisible = if (lastVisibleIndex >= 0) lastVisibleIndex else totalLines - 1

    // Clamping to the newline count skips extra layout entries. If first exceeds last, nothing is
    // drawn.
    for (line in firstVisible..minOf(lastVisible, totalLines - 1)) {
        // Lines without a measured top fall back to uniform spacing of line times lineHeightPx.
        val top = (layoutLineTops.getOrNull(line) ?: (line * lineHeightPx)) - scrollState.value
        val lineLabel = (line + 1).toString()
        val measured = textMeasurer.measure(
            text = lineLabel,
            style = lineNumberStyle,
        )
        // Right-aligns each label 8dp inside the gutter's right edge.
        drawScope.drawText(
            textLayoutResult = measured,
            topLeft = Offset(
                x = drawScope.size.width - measured.size.width - with(drawScope) { 8.dp.toPx() },
                y = top,
            ),
        )
    }
}

@Composable
internal fun CollapsedEditorTopBar(onExpand: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 2.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(26.dp)
                .clickable(onClick = onExpand)
                .pointerInput(Unit) {
                    // Only a downward step over 36 px in a single drag event expands, and each
                    // such event calls onExpand again.
                    detectVerticalDragGestures { _, dragAmount ->
                        if (dragAmount > 36f) onExpand()
                    }
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = "\u5c55\u5f00\u9876\u680f",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(17.dp),
            )
            Text(
                text = tr("\u4e0b\u62c9\u5c55\u5f00\u9876\u680f"),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/*
 * Renders an enlarged view of the line holding the cursor, for use inside a text editor. From a
 * TextFieldValue it works out the cursor's line, its column and the lines just before and after
 * it. It draws the current line large with the character under the cursor tinted, and draws the
 * neighbouring lines smaller and dimmed above and below it. A LaunchedEffect measures the current
 * line and scrolls it sideways so the cursor column sits near the middle of the band, using the
 * band width that onSizeChanged records. The arrow buttons pass the position and a direction to
 * helper functions together with onChange, and the close button calls onClose.
 */
/**
 * Magnifier bar: shows the current line enlarged between its previous and next
 * lines, with buttons to move the cursor by line or by character and to close the bar.
 */
@Composable
internal fun EditorMagnifierBar(
    value: TextFieldValue,
    onChange: (TextFieldValue) -> Unit,
    onClose: () -> Unit
) {
    val text = value.text
    // Only the selection start is used, so with a range selected the bar follows its left end.
    val cursor = value.selection.start.coerceIn(0, text.length)
    // Offset of the start of the cursor's line.
    val lineStart = text.lastIndexOf('\n', (cursor - 1).coerceAtLeast(0))
        .let { if (it < 0 || cursor == 0) 0 else it + 1 }
    // A trailing newline yields an empty last element, so a cursor placed after the final newline
    // still maps to a real, empty line.
    val lines = text.split('\n')
    // The line index is the number of newlines before the line start; for "ab\ncd" with cursor 4,
    // lineStart is 3, lineIdx is 1 and col is 1.
    val lineIdx = text.substring(0, lineStart).count { it == '\n' }
    val currentLine = lines.getOrElse(lineIdx) { "" }
    // These are null on the first and last lines, which drops the dimmed row above or below
    // instead of showing a blank one.
    val prevLine = lines.getOrNull(lineIdx - 1)
    val nextLine = lines.getOrNull(lineIdx + 1)
    val col = (cursor - lineStart).coerceIn(0, currentLine.length)

    // Monospace style for the magnified line.
    val lineStyle = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = 20.sp,
        lineHeight = 26.sp,
        color = MaterialTheme.colorScheme.onSurface
    )

    // Horizontal clamp: when the current line is longer than the strip, scroll so the
    // cursor column stays roughly centered as you edit/navigate.
    val hScroll = rememberScrollState()
    // The measurer turns the cursor column into a pixel x, because in pixels the column only has
    // meaning after text layout.
    val measurer = rememberTextMeasurer()
    // Holds the width of the lines column in pixels and stays 0 until the first layout, so the
    // first pass scrolls to x itself.
    var bandPx by remember { mutableStateOf(0) }
    // Keyed on column, line, band width and content, so it re-centres after any cursor move,
    // resize or edit of this line.
    LaunchedEffect(col, lineIdx, bandPx, currentLine) {
        // An empty line is measured as one space so the layout is never empty; col is 0 in that
        // case.
        val displayLine = currentLine.ifEmpty { " " }
        val layout = measurer.measure(
            AnnotatedString(displayLine),
            lineStyle
        )
        // An offset equal to the line length gives the x just past the last character, so a cursor
        // at the end of the line still centres.
        val x = layout.getHorizontalPosition(col.coerceAtMost(currentLine.length), usePrimaryDirection = true)
        // Half the band is subtracted so x lands mid-strip; x=600 with bandPx=400 gives target
        // 400, and starts near the line begin clamp to 0.
        val target = (x - bandPx / 2).toInt().coerceAtLeast(0)
        hScroll.scrollTo(target)
    }

    // Chrome-less full-width magnifier band (no Card/border, just a subtle tint).
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, tonalElevation = 4.dp) {
            // Sits below the status bar at a fixed 96dp, enough for the two small neighbour lines
            // and the large current line.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .height(96.dp)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // ==== Magnifier lines (weighted, so the buttons keep their width) ====
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .onSizeChanged { bandPx = it.width },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The neighbour lines are clipped, not scrolled, so they always show from
                    // their first character even while the current line is scrolled.
                    prevLine?.let { l ->
                        Text(
                            text = l.ifEmpty { " " },
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                            style = lineStyle.copy(fontSize = 15.sp, lineHeight = 20.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Clip
                        )
                    }
                    // Only the current line scrolls horizontally; the LaunchedEffect above
                    // keeps the edit point centered.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(hScroll),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The single character at col is tinted to mark where the cursor sits.
                        val annotated = buildAnnotatedString {
                            append(currentLine.ifEmpty { " " })
                            // Nothing is tinted when the cursor is at the end of the line or the
                            // line is empty, since no character lies at col.
                            if (currentLine.isNotEmpty() && col < currentLine.length) {
                                addStyle(
                                    SpanStyle(
                                        background = MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
                                    ),
                                    start = col,
                                    end = col + 1
                                )
                            }
                        }
                        // softWrap is off so a long line stays one row wider than the band, which
                        // is what gives horizontalScroll something to scroll.
                        Text(text = annotated, style = lineStyle, maxLines = 1, softWrap = false)
                    }
                    // Styled the same as the previous line, so the current line stands out between
                    // the two.
                    nextLine?.let { l ->
                        Text(
                            text = l.ifEmpty { " " },
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                            style = lineStyle.copy(fontSize = 15.sp, lineHeight = 20.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Clip
                        )
                    }
                }

                // ==== Right-aligned arrow + cursor-step buttons ====
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Line up/down, cursor left/right
                    IconButton(
                        onClick = { moveLine(lineIdx, lines, col, text, value, onChange, -1) },
                        modifier = Modifier.size(34.dp)
                    ) { Icon(Icons.Filled.KeyboardArrowUp, "上一行", Modifier.size(18.dp)) }
                    // The line buttons pass the line index, the split lines and the column, with
                    // -1 for up and +1 for down.
                    IconButton(
                        onClick = { moveLine(lineIdx, lines, col, text, value, onChange, 1) },
                        modifier = Modifier.size(34.dp)
                    ) { Icon(Icons.Filled.KeyboardArrowDown, "下一行", Modifier.size(18.dp)) }
                    // The character buttons pass the raw cursor offset instead of the line and
                    // column.
                    IconButton(
                        onClick = { moveCursor(cursor, text, value, onChange, -1) },
                        modifier = Modifier.size(34.dp)
                    ) { Icon(Icons.Filled.KeyboardArrowLeft, "左移光标", Modifier.size(18.dp)) }
                    IconButton(
                        onClick = { moveCursor(cursor, text, value, onChange, 1) },
                        modifier = Modifier.size(34.dp)
                    ) { Icon(Icons.Filled.KeyboardArrowRight, "右移光标", Modifier.size(18.dp)) }
                    // Closing is left to the caller through onClose; the bar does not hide itself.
                    IconButton(
                        onClick = { onClose() },
                        modifier = Modifier.size(36.dp)
                    ) { Icon(Icons.Filled.Close, "关闭", Modifier.size(18.dp)) }
                }
            }
    }
}

/*
 * Holds cursor-movement helpers for a text editor and a stateless search bar for finding text
 * within a note. Each helper computes a new cursor offset, copies the caller's TextFieldValue with
 * a collapsed selection at that offset, and passes it to onChange, so the caller owns and stores
 * the editor state. The search bar keeps no state of its own: the query, match count, active index
 * and every action come from the caller, which also supplies the FocusRequester used to focus the
 * query field.
 */
// Moves the cursor by delta characters, clamped to the text bounds.
internal fun moveCursor(
    selection: Int,
    text: String,
    value: TextFieldValue,
    onChange: (TextFieldValue) -> Unit,
    delta: Int
) {
    // Clamping keeps the offset valid at either end, e.g. selection 3 with delta -5 gives 0, and
    // selection 8 with delta 4 in an 10-character text gives 10.
    val target = (selection + delta).coerceIn(0, text.length)
    onChange(value.copy(selection = TextRange(target)))
}

// Moves the cursor to the neighbouring line, keeping the column where the target line is long enough.
internal fun moveLine(
    lineIndex: Int,
    lines: List<String>,
    column: Int,
    text: String,
    value: TextFieldValue,
    onChange: (TextFieldValue) -> Unit,
    delta: Int
) {
    // Lines must be non-empty, since coerceIn(0, -1) throws an IllegalArgumentException.
    val targetLine = (lineIndex + delta).coerceIn(0, lines.lastIndex)
    // Returns without calling onChange when already on the first or last line, so the cursor does
    // not move.
    if (targetLine == lineIndex) return
    // Adds one separator character after each earlier line, so offsets match text split on
    // single-character line breaks. For example, lines ["ab", "cdef"] give the second line a start
    // of 3.
    val targetStart = lines.take(targetLine).sumOf { it.length + 1 }
    // A shorter target line pulls the cursor to that line's end. Continuing the example, column 2
    // on "cdef" stays 2, so the target is 5.
    val targetColumn = column.coerceAtMost(lines[targetLine].length)
    val target = (targetStart + targetColumn).coerceIn(0, text.length)
    onChange(value.copy(selection = TextRange(target)))
}

@Composable
internal fun EditorSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    matchCount: Int,
    activeIndex: Int,
    focusRequester: FocusRequester,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSearchAll: () -> Unit,
    onClose: () -> Unit
) {
    Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 2.dp, end = 4.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The field takes the space left over by the buttons through weight. The keyboard's
            // search action calls onNext, the same as the down arrow.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 10.dp)
                    .focusRequester(focusRequester),
                singleLine = true,
                textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onNext() }),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn under the input only while the query is empty.
                        if (query.isEmpty()) {
                            Text("Search", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        inner()
                    }
                }
            )
            // The active index is zero-based and is shown one-based, so index 0 of 4 matches reads
            // "1/4". With no matches the counter reads "0/0".
            Text(
                text = if (matchCount == 0) "0/0" else "${activeIndex + 1}/$matchCount",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // The previous and next buttons are disabled when there are no matches. "All" and the
            // close button always stay enabled.
            IconButton(onClick = onPrevious, enabled = matchCount > 0, modifier = Modifier.size(34.dp)) {
                Icon(Icons.Filled.KeyboardArrowUp, "Previous")
            }
            IconButton(onClick = onNext, enabled = matchCount > 0, modifier = Modifier.size(34.dp)) {
                Icon(Icons.Filled.KeyboardArrowDown, "Next")
            }
            TextButton(
                onClick = onSearchAll,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Text("All", maxLines = 1)
            }
            IconButton(onClick = onClose, modifier = Modifier.size(34.dp)) {
                Icon(Icons.Filled.Close, "Close")
            }
        }
    }
}

/*
 * Renders a minimap of a note. The text is split into lines, and each line is measured as one line
 * of monospace text, with case-insensitive matches of the query given a translucent background.
 * The measured lines are drawn stacked at a computed line pitch. The scroll position and visible
 * share are read from the preview's LazyListState or from the editor's ScrollState, depending on
 * previewVisible, and together they place a tinted viewport rectangle. Touches and drags become a
 * fraction of the drawn content height passed to onSeek. The canvas size from onSizeChanged feeds
 * back through state to size the rows and the font.
 */
// Draws a scaled-down view of the note with its highlighted matches and scroll position.
@Composable
internal fun DocumentMinimap(
    content: String,
    query: String?,
    highlightColor: Color,
    editorScroll: ScrollState,
    previewListState: LazyListState,
    previewVisible: Boolean,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MaterialTheme.colorScheme
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    var sizePx by remember { mutableStateOf(IntSize.Zero) }
    val lines = remember(content) { content.split('\n') }
    // In preview mode, progress is the first visible item index over the largest possible first
    // index. For example, 100 items with 20 visible and first index 40 gives 40/80 = 0.5. In
    // editor mode, progress is the pixel offset over maxValue.
    val scrollProgress = if (previewVisible) {
        val layout = previewListState.layoutInfo
        val total = layout.totalItemsCount
        val firstVisible = layout.visibleItemsInfo.firstOrNull()?.index ?: 0
        val visibleCount = layout.visibleItemsInfo.size
        // coerceAtLeast(1) keeps the divisor non-zero.
        val maxFirst = (total - visibleCount).coerceAtLeast(1)
        if (total == 0 || total <= visibleCount) 0f else (firstVisible.toFloat() / maxFirst).coerceIn(0f, 1f)
    } else if (editorScroll.maxValue > 0) {
        editorScroll.value.toFloat() / editorScroll.maxValue
    } else {
        0f
    }
    // This is the share of the document on screen, floored at 0.05 so the marker never shrinks
    // away. For example, a 500px viewport with maxValue 1500 gives 500/2000 = 0.25.
    val viewportFraction = if (previewVisible) {
        val layout = previewListState.layoutInfo
        val total = layout.totalItemsCount
        val visibleCount = layout.visibleItemsInfo.size
        if (total == 0 || visibleCount >= total) 1f else (visibleCount.toFloat() / total).coerceIn(0.05f, 1f)
    } else if (editorScroll.maxValue > 0) {
        (editorScroll.viewportSize.toFloat() / (editorScroll.maxValue + editorScroll.viewportSize)).coerceIn(0.05f, 1f)
    } else {
        1f
    }
    val naturalLineHeightPx = with(density) { 5.dp.toPx() }
    // Lines get 5dp each until their total would exceed the canvas height, after which they are
    // compressed to fit. For example, 400 lines at 5px need 2000px, so on a 1000px canvas the
    // content height is 1000 and each line gets 2.5px.
    val contentHeightPx = (lines.size * naturalLineHeightPx).coerceAtMost(sizePx.height.toFloat().coerceAtLeast(0f))
    // Because of the 0.8px floor, with very many lines the stacked rows run past contentHeightPx.
    val lineHeightPx = if (lines.isEmpty()) 0f else (contentHeightPx / lines.size).coerceAtLeast(0.8f)

    val layouts = remember(content, query, highlightColor, sizePx, naturalLineHeightPx) {
        if (sizePx.width <= 0 || sizePx.height <= 0 || lines.isEmpty()) {
            emptyList()
        } else {
            // The font size is 80% of the line pitch, clamped to 0.8 to 12 px before conversion to
            // sp.
            val fontSizeSp = with(density) { (lineHeightPx * 0.8f).coerceIn(0.8f, 12f).toSp() }
            val style = TextStyle(
                color = colors.onSurfaceVariant,
                fontSize = fontSizeSp,
                fontFamily = FontFamily.Monospace
            )
            lines.map { line ->
                val text = buildAnnotatedString {
                    if (query.isNullOrBlank()) {
                        append(line)
                    } else {
                        var pos = 0
                        // The scan runs left to right and appends the unmatched text, then the
                        // highlighted match. Since the query is non-blank here, pos always moves
                        // forward, so the loop ends.
                        while (pos < line.length) {
                            val match = line.indexOf(query, pos, ignoreCase = true)
                            if (match < 0) { append(line.substring(pos)); break }
                            append(line.substring(pos, match))
                            val end = (match + query.length).coerceAtMost(line.length)
                            withStyle(SpanStyle(background = highlightColor.copy(alpha = 0.75f))) {
                                append(line.substring(match, end))
                            }
                            pos = end
                        }
                    }
                }
                // Each line is laid out without wrapping and capped at the canvas width, so long
                // lines are cut with an ellipsis and never spill into the next row.
                textMeasurer.measure(
                    text = text,
                    style = style,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    constraints = Constraints(maxWidth = sizePx.width)
                )
            }
        }
    }

    // Keep the latest contentHeightPx readable from inside the long-lived pointerInput
    // coroutine without restarting the gesture loop when the content changes.
    val currentContentHeight by rememberUpdatedState(contentHeightPx)

    Canvas(
        modifier = modifier
            .background(colors.surfaceVariant.copy(alpha = 0.1f))
            .onSizeChanged { sizePx = it }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Seek to the touched position, then follow the drag.
                    val down = awaitFirstDown()
                    // The y position is divided by the content height, not the canvas height, so a
                    // touch below the drawn lines yields a value above 1, which onSeek receives
                    // unclamped.
                    if (currentContentHeight > 0f) onSeek(down.position.y / currentContentHeight)
                    drag(down.id) { change ->
                        if (currentContentHeight > 0f) onSeek(change.position.y / currentContentHeight)
                        change.consume()
                    }
                }
            }
    ) {
        // Draws the lines, then marks the part of the document that is currently on screen.
        DocumentMinimap(contentHeightPx, viewportFraction, scrollProgress, colors, layouts, lineHeightPx)
    }
}

/*
 * Editor helpers that add or remove a prefix on every line touched by a text field's selection,
 * turn a note title into a usable filename, and score Markdown blocks by kind and text length.
 */
internal fun TextFieldValue.toggleLinePrefix(prefix: String): TextFieldValue {
    // 找到被选中文本所在行的首尾下标，逐行加上/去掉前缀
    val start = if (selection.min == 0) 0 else text.lastIndexOf('\n', selection.min - 1).let { if (it < 0) 0 else it + 1 }
    val end = text.indexOf('\n', selection.max).let { if (it < 0) text.length else it }
    val lines = text.substring(start, end).split('\n')
    // 全部已是前缀就移除，否则全部加上前缀；空行原样保留
    val allPrefixed = lines.filter { it.isNotBlank() }.let { it.isNotEmpty() && it.all { line -> line.startsWith(prefix) } }
    val replaced = lines.joinToString("\n") { line ->
        when {
            line.isBlank() -> line
            allPrefixed -> line.removePrefix(prefix)
            else -> prefix + line
        }
    }
    // The selection collapses to a caret at the end of the rewritten span.
    return copy(
        text = text.replaceRange(start, end, replaced),
        selection = TextRange(start + replaced.length)
    )
}

// 各系统文件名通用非法字符 + 反斜杠，统一替成下划线
fun sanitizeFileName(name: String): String {
    val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
    // A name that is blank after trimming falls back to a fixed default title.
    return if (cleaned.isBlank()) "未命名笔记" else cleaned
}

// 按块类型与文本长度估算块的相对权重
internal fun blockWeight(block: MarkdownBlock): Float = when (block) {
    is MarkdownBlock.Heading -> 14f
    is MarkdownBlock.Bullet -> 6f + block.text.length
    is MarkdownBlock.Numbered -> 8f + block.text.length
    is MarkdownBlock.CheckItem -> 8f + block.text.length
    is MarkdownBlock.Quote -> block.text.length.coerceAtLeast(18).toFloat()
    is MarkdownBlock.Paragraph -> block.text.length.coerceAtLeast(18).toFloat()
    is MarkdownBlock.Code -> (block.code.length * 0.6f).coerceAtLeast(18f)
    is MarkdownBlock.Table -> 20f + block.rows.size * 20f
    is MarkdownBlock.Image -> 90f
    is MarkdownBlock.Divider -> 8f
}

/*
 * Provides the note editor's formatting toolbar, the text edits its actions perform on a
 * TextFieldValue, and a minimap drawing routine. The toolbar only reports which MarkdownAction was
 * tapped; a caller passes that action and the current value to applyMarkdownAction and keeps the
 * returned value. Every edit reads the selection through min and max, so a backward selection
 * behaves like a forward one. Each edit replaces the selected range and returns a copy with a new
 * selection. The minimap stacks pre-laid-out lines at a fixed line height and places a viewport
 * box according to scroll progress.
 */
// Draws the scaled-down text lines, then the viewport indicator with its outline.
internal fun DrawScope.DocumentMinimap(
    contentHeightPx: Float,
    viewportFraction: Float,
    scrollProgress: Float,
    colorScheme: ColorScheme,
    layouts: List<TextLayoutResult>,
    lineHeightPx: Float
) {
    // A zero or negative content height draws nothing at all, neither the lines nor the indicator.
    if (contentHeightPx <= 0f) return
    // The clip crops a last line that starts inside the content height but would spill below it.
    clipRect(right = size.width, bottom = contentHeightPx) {
        layouts.forEachIndexed { index, layout ->
            val lineTop = index * lineHeightPx
            // Lines whose top falls at or below the content height are skipped instead of being
            // drawn into the clipped-away area.
            if (lineTop < contentHeightPx) {
                drawText(
                    textLayoutResult = layout,
                    topLeft = Offset(2.dp.toPx(), lineTop),
                    alpha = 0.8f
                )
            }
        }
    }

    // The lower bound is capped at contentHeightPx because coerceIn throws when its minimum
    // exceeds its maximum. Example: a height of 200 with a fraction of 0.25 gives an indicator
    // height of 50.
    val indicatorHeight = (contentHeightPx * viewportFraction)
        .coerceIn(6.dp.toPx().coerceAtMost(contentHeightPx), contentHeightPx)
    // Progress moves the box only within the free space. Continuing the example, a progress of 0.5
    // gives (200 - 50) * 0.5 = 75.
    val indicatorOffset = (contentHeightPx - indicatorHeight) * scrollProgress
    drawRect(
        color = colorScheme.primary.copy(alpha = 0.08f),
        topLeft = Offset(0f, indicatorOffset),
        size = Size(size.width, indicatorHeight)
    )
    // The outline is drawn after the translucent fill so that it stays on top of the fill.
    drawRect(
        color = colorScheme.primary.copy(alpha = 0.32f),
        topLeft = Offset(0f, indicatorOffset),
        size = Size(size.width, indicatorHeight),
        style = Stroke(width = 1.dp.toPx())
    )
}

@Composable
internal fun FormattingToolbar(onAction: (MarkdownAction) -> Unit) {
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The toolbar has one button per enum entry, in declaration order, and each button
            // reports its own entry.
            MarkdownAction.entries.forEach { action ->
                TextButton(
                    onClick = { onAction(action) },
                    modifier = Modifier.height(34.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    ),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The visible label next to the icon already names the action, so the icon
                        // has no description of its own.
                        Icon(action.icon, contentDescription = null, modifier = Modifier.size(16.dp))
                        Text(action.label, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}

internal fun applyMarkdownAction(
    value: TextFieldValue,
    action: MarkdownAction
): TextFieldValue = when (action) {
    MarkdownAction.HEADING1 -> value.toggleLinePrefix("# ")
    MarkdownAction.HEADING2 -> value.toggleLinePrefix("## ")
    MarkdownAction.BOLD -> value.wrapSelection("**", "**")
    MarkdownAction.ITALIC -> value.wrapSelection("*", "*")
    MarkdownAction.STRIKE -> value.wrapSelection("~~", "~~")
    MarkdownAction.CODE -> value.wrapSelection("`", "`")
    // The fences include newlines so that they sit on their own lines around the selected text.
    MarkdownAction.CODE_BLOCK -> value.wrapSelection("\n```\n", "\n```\n")
    MarkdownAction.QUOTE -> value.toggleLinePrefix("> ")
    MarkdownAction.BULLET -> value.toggleLinePrefix("- ")
    MarkdownAction.NUMBERED -> value.toggleLinePrefix("1. ")
    MarkdownAction.CHECK -> value.toggleLinePrefix("- [ ] ")
    MarkdownAction.DIVIDER -> value.insertText(tr("\n\n---\n\n"))
    MarkdownAction.LINK -> value.insertLink()
    // IMAGE and TABLE return the value unchanged in this function.
    MarkdownAction.IMAGE -> value
    MarkdownAction.TABLE -> value
}

internal fun TextFieldValue.insertImage(relativePath: String): TextFieldValue {
    val selectionStart = selection.min
    val selectionEnd = selection.max
    val beforeSelection = text.substring(0, selectionStart)
    val afterSelection = text.substring(selectionEnd)
    // The leading separator puts a blank line before the image unless the image starts the text or
    // one is already there. Example: with "ab" before the cursor, the separator is "\n\n".
    val leadingSeparator = when {
        beforeSelection.isEmpty() -> ""
        beforeSelection.endsWith("\n\n") -> ""
        beforeSelection.endsWith("\n") -> "\n"
        else -> "\n\n"
    }
    val trailingSeparator = when {
        // With nothing after the cursor, only one newline is appended. Otherwise the image is
        // followed by enough newlines to make a blank line.
        afterSelection.isEmpty() -> "\n"
        afterSelection.startsWith("\n\n") -> ""
        afterSelection.startsWith("\n") -> "\n"
        else -> "\n\n"
    }
    val inserted = "$leadingSeparator![图片]($relativePath)$trailingSeparator"
    val nextText = text.replaceRange(selectionStart, selectionEnd, inserted)
    return copy(
        text = nextText,
        selection = TextRange(selectionStart + inserted.length)
    )
}

internal fun TextFieldValue.wrapSelection(prefix: String, suffix: String): TextFieldValue {
    val start = selection.min
    val end = selection.max
    val selected = text.substring(start, end)
    val replacement = prefix + selected + suffix
    val nextText = text.replaceRange(start, end, replacement)
    // An empty selection leaves the caret between the markers; for example, "**" inserted at 3
    // puts the caret at 5. Otherwise the caret goes after the suffix; for example, "abc" selected
    // from 0 to 3 gives 0+2+3+2 = 7.
    val cursor = if (selected.isEmpty()) start + prefix.length else start + prefix.length + selected.length + suffix.length
    return copy(text = nextText, selection = TextRange(cursor))
}

internal fun TextFieldValue.insertText(value: String): TextFieldValue {
    val start = selection.min
    val end = selection.max
    val nextText = text.replaceRange(start, end, value)
    // The caret is placed after the inserted text.
    return copy(text = nextText, selection = TextRange(start + value.length))
}

internal fun TextFieldValue.insertLink(): TextFieldValue {
    val start = selection.min
    val end = selection.max
    val selected = text.substring(start, end)
    // A selection made only of whitespace counts as blank and is replaced by the template.
    return if (selected.isBlank()) {
        val template = "[链接文字](https://)"
        copy(
            text = text.replaceRange(start, end, template),
            selection = TextRange(start + 1, start + 5)
        )
    } else {
        val replacement = "[$selected](https://)"
        copy(
            text = text.replaceRange(start, end, replacement),
            selection = TextRange(start + replacement.length)
        )
    }
}
