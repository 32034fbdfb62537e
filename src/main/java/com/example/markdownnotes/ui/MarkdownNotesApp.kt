/*
 * The top of the app's UI, called by MainActivity. It builds the note repository, the conversation
 * store, a coroutine scope and the app's shared preferences, and holds every app-wide state holder
 * that the shell's pieces take. At start it opens the saved library, seeds an empty one with the
 * welcome notes, and loads the tree, the libraries, the AI settings and the conversation list. It
 * reloads the tree on each treeRefreshTick, keeps the outline of the open note, writes each
 * setting it holds back to the prefs, and shows MarkdownNotesBoxContent with the tree dialogs, the
 * layout sheet and the image viewer above it, or, while settingsOpen is set, the settings
 * (MarkdownNotesSettingsOverlay) instead. A new widget or notification request (a new
 * requestVersion with a request set) brings the home pane, which hosts the screens it opens, back
 * to the front.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.markdownnotes.ai.AiConfig
import com.example.markdownnotes.ai.AiConversationSummary
import com.example.markdownnotes.ai.AiPermission
import com.example.markdownnotes.ai.ConversationStore
import com.example.markdownnotes.data.FileEntry
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.ui.theme.ThemeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Of the request parameters, only openTodoRequest and openStickyRequest are gated by servedRequest
 * before they reach MarkdownNotesBoxContent. The add flags, ids and sticky date go through
 * unchanged, together with requestVersion. currentTheme and onThemeChange are used only by the
 * settings overlay.
 */
@Composable
fun MarkdownNotesApp(
    currentTheme: ThemeMode,
    onThemeChange: (ThemeMode) -> Unit,
    openTodoRequest: Boolean,
    openTodoAddRequest: Boolean,
    todoPromptId: String?,
    openStickyRequest: Boolean,
    stickyDate: String?,
    stickyPromptId: String?,
    openStickyAddRequest: Boolean,
    requestVersion: Int,
) {
    val context = LocalContext.current
    // remember has no key, so the repository is built once for this composition.
    // LaunchedEffect(repository) below is keyed on it, so the start-up load runs once.
    val repository = remember { NoteRepository(context) }
    val conversationStore = remember { ConversationStore(context) }
    // The app's coroutines write the holders, so they resume on the main thread after each load.
    val scope = rememberCoroutineScope { Dispatchers.Main.immediate }
    // LibraryActions writes its "current_library" entry into the same prefs object, because the
    // overlay is handed this prefs.
    val prefs = remember { context.getSharedPreferences("markdown_notes_prefs", Context.MODE_PRIVATE) }

    // ---- Notes and navigation ----
    val currentPath = remember { mutableStateOf<String?>(null) }
    val tree = remember { mutableStateOf<FileEntry?>(null) }
    // Recent notes are stored as one newline-joined string (see the PersistEffect for recentNotes)
    // and read back with lines(). Blank lines are dropped, so "a.md\n\nb.md" gives [a.md, b.md]
    // and a missing key gives an empty list.
    val recentNotes = remember { mutableStateOf(prefs.getString(KEY_RECENT, "").orEmpty().lines().filter { it.isNotBlank() }) }
    val openTabs = remember { mutableStateOf<List<String>>(emptyList()) }
    val expandedFolders = remember { mutableStateOf<Set<String>>(emptySet()) }
    val searchRequest = remember { mutableStateOf<EditorSearchRequest?>(null) }
    val searchInitialQuery = remember { mutableStateOf("") }
    val searchOpen = remember { mutableStateOf(false) }
    val drawerOpen = remember { mutableStateOf(false) }
    val sidebarMode = remember { mutableStateOf(SidebarMode.FILES) }
    val dialog = remember { mutableStateOf<TreeDialog?>(null) }
    val imageViewerPath = remember { mutableStateOf<String?>(null) }
    val imageImportFolder = remember { mutableStateOf("") }
    val exportFolder = remember { mutableStateOf("") }
    val outlineHeadings = remember { mutableStateOf<List<OutlineHeading>>(emptyList()) }
    val treeRefreshTick = remember { mutableIntStateOf(0) }
    val noteReloadTick = remember { mutableIntStateOf(0) }
    // This is only the saved name. The loading effect replaces it with whatever library the
    // repository actually opened.
    val currentLibrary = remember { mutableStateOf(prefs.getString(KEY_LIBRARY, "").orEmpty()) }
    val libraries = remember { mutableStateOf<List<String>>(emptyList()) }

    // ---- Layout and editor settings, kept in the prefs ----
    val layoutSheetOpen = remember { mutableStateOf(false) }
    val settingsOpen = remember { mutableStateOf(false) }
    val settingsContactKey = remember { mutableIntStateOf(0) }
    val editorFraction = remember { mutableStateOf(prefs.getFloat(KEY_EDITOR_FRACTION, 0.5f)) }
    val minimapEnabled = remember { mutableStateOf(prefs.getBoolean(KEY_MINIMAP, true)) }
    val syncScroll = remember { mutableStateOf(prefs.getBoolean(KEY_SYNC_SCROLL, true)) }
    val editorWrap = remember { mutableStateOf(prefs.getBoolean(KEY_WRAP, true)) }
    val showLineNumbers = remember { mutableStateOf(prefs.getBoolean(KEY_LINE_NUMBERS, false)) }
    // null is the default here and stays a valid value, so the PersistEffect for it calls
    // putString with null once no background is chosen.
    val backgroundImagePath = remember { mutableStateOf(prefs.getString(KEY_BACKGROUND, null)) }
    val backgroundOpacity = remember { mutableStateOf(prefs.getFloat(KEY_BACKGROUND_OPACITY, 0.15f)) }
    val highlightIndex = remember {
        // A stored index outside the palette is clamped. With lastIndex 5, a stored 9 reads as 5
        // and a stored -1 reads as 0.
        mutableIntStateOf(prefs.getInt(KEY_HIGHLIGHT, 0).coerceIn(0, HighlightPalette.lastIndex))
    }

    // ---- AI session ----
    val aiOpen = remember { mutableStateOf(false) }
    val aiConversationId = remember { mutableStateOf<String?>(null) }
    val aiInitialPrompt = remember { mutableStateOf<String?>(null) }
    val aiSelection = remember { mutableStateOf<AiSelection?>(null) }
    val aiDrawerOpen = remember { mutableStateOf(false) }
    val aiSessionNonce = remember { mutableIntStateOf(0) }
    // The config is saved back by the LaunchedEffect keyed on aiConfig.value further down, so
    // replacing it with a new value persists it.
    val aiConfig = remember { mutableStateOf(AiConfig.load(prefs)) }
    val conversations = remember { mutableStateOf<List<AiConversationSummary>>(emptyList()) }
    val aiPermission = remember { mutableStateOf(AiPermission.ASK) }
    val aiCollapseTools = remember { mutableStateOf(false) }
    val aiReminderTools = remember { mutableStateOf(false) }
    // The AI switches come from the prefs once, before their PersistEffects first write.
    remember {
        // A missing key or a stored name that matches no AiPermission entry falls back to ASK.
        aiPermission.value = AiPermission.entries.find { it.name == prefs.getString(KEY_AI_PERMISSION, null) } ?: AiPermission.ASK
        aiCollapseTools.value = prefs.getBoolean(KEY_AI_COLLAPSE_TOOLS, false)
        aiReminderTools.value = prefs.getBoolean(KEY_AI_REMINDER_TOOLS, false)
    }

    // Each PersistEffect also writes once on first composition. A setting that was absent from the
    // prefs is therefore stored with its default value.
    PersistEffect(prefs, editorFraction) { putFloat(KEY_EDITOR_FRACTION, it) }
    PersistEffect(prefs, minimapEnabled) { putBoolean(KEY_MINIMAP, it) }
    PersistEffect(prefs, syncScroll) { putBoolean(KEY_SYNC_SCROLL, it) }
    PersistEffect(prefs, editorWrap) { putBoolean(KEY_WRAP, it) }
    PersistEffect(prefs, showLineNumbers) { putBoolean(KEY_LINE_NUMBERS, it) }
    PersistEffect(prefs, backgroundImagePath) { putString(KEY_BACKGROUND, it) }
    PersistEffect(prefs, backgroundOpacity) { putFloat(KEY_BACKGROUND_OPACITY, it) }
    PersistEffect(prefs, recentNotes) { putString(KEY_RECENT, it.joinToString("\n")) }
    // LibraryActions.switchLibrary also writes this entry directly. The two writes agree, because
    // both store the repository's current library name.
    PersistEffect(prefs, currentLibrary) { putString(KEY_LIBRARY, it) }
    PersistEffect(prefs, aiPermission) { putString(KEY_AI_PERMISSION, it.name) }
    PersistEffect(prefs, aiCollapseTools) { putBoolean(KEY_AI_COLLAPSE_TOOLS, it) }
    PersistEffect(prefs, aiReminderTools) { putBoolean(KEY_AI_REMINDER_TOOLS, it) }
    // highlightIndex is a MutableIntState, not a MutableState, so it is persisted here by hand
    // rather than through PersistEffect.
    LaunchedEffect(highlightIndex.intValue) { prefs.edit().putInt(KEY_HIGHLIGHT, highlightIndex.intValue).apply() }
    // LaunchedEffect compares keys with equals, so a save happens only when the new config differs
    // from the previous one.
    LaunchedEffect(aiConfig.value) { aiConfig.value.save(prefs) }

    // ---- Loading ----
    var loaded by remember { mutableStateOf(false) }
    LaunchedEffect(repository) {
        // The saved library is opened before listing and seeding, so seedIfEmpty fills the library
        // that is actually open. An unknown name falls back to the default, and the next line
        // reads the resulting name back.
        repository.switchLibrary(currentLibrary.value)
        currentLibrary.value = repository.currentLibrary
        libraries.value = repository.listLibraries()
        repository.seedIfEmpty()
        // loaded is set only after seeding. The tree effect therefore never reads the tree before
        // the welcome notes exist.
        loaded = true
        conversationStore.listInto { conversations.value = it }
    }
    LaunchedEffect(loaded, treeRefreshTick.intValue) {
        // The first run, with loaded false, does nothing. After loading, each increment of
        // treeRefreshTick reloads the tree, and so does the flip of loaded itself.
        if (loaded) tree.value = repository.tree()
    }
    // The outline follows the open note; it is read again whenever the drawer opens, so edits
    // saved since show up. Headings carry 0-based lines.
    LaunchedEffect(currentPath.value, drawerOpen.value, noteReloadTick.intValue) {
        // A null path gives an empty outline. A read that throws, for a note that no longer exists
        // for example, also gives an empty outline instead of crashing the effect.
        outlineHeadings.value = currentPath.value
            ?.let { path -> runCatching { outlineOf(repository.read(path)) }.getOrNull() }
            .orEmpty()
    }
    // A repeated request with equal extras still arrives as a new requestVersion.
    LaunchedEffect(requestVersion) {
        val requested = openTodoRequest || openTodoAddRequest || todoPromptId != null ||
            openStickyRequest || stickyDate != null || stickyPromptId != null || openStickyAddRequest
        // Version 0 never clears anything. A new version only clears when at least one request
        // flag or extra is set.
        if (requestVersion > 0 && requested) {
            // Closing the note, the overlays, the sheet, the viewer and the dialog leaves the home
            // pane visible, so it can open the requested screen.
            currentPath.value = null
            searchRequest.value = null
            drawerOpen.value = false
            searchOpen.value = false
            layoutSheetOpen.value = false
            settingsOpen.value = false
            aiOpen.value = false
            aiDrawerOpen.value = false
            imageViewerPath.value = null
            dialog.value = null
        }
    }
    // The home pane opens a request's screen once: when a note or the settings took its place,
    // coming back shows the home pane itself until the next request.
    val servedRequest = remember { mutableIntStateOf(-1) }
    // The home pane counts as left while a note is open or the settings show.
    val homeLeft = currentPath.value != null || settingsOpen.value
    // When home is left, the current version is marked as served. For example, request 3 opens the
    // to-do screen, then the user opens a note, so servedRequest becomes 3. Back home,
    // initialShowTodo is openTodoRequest && 3 != 3, which is false. Request 4 makes it true again.
    LaunchedEffect(homeLeft) { if (homeLeft) servedRequest.intValue = requestVersion }

    // ---- Launchers ----
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        // A null result from importFromUri means nothing was imported. Otherwise the tree is
        // reloaded directly, before openNote, so the new note already appears in the tree it opens
        // into.
        scope.launch {
            val created = repository.importFromUri(uri, "") ?: return@launch
            tree.value = repository.tree()
            openNote(
                currentPath, openTabs, recentNotes, searchRequest, drawerOpen, aiOpen,
                aiDrawerOpen, aiInitialPrompt, aiSelection, expandedFolders, created
            )
        }
    }
    val imageImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        // The target folder is read from state because the picker returns only the Uri. The
        // drawer's onImportImage stores it just before launching.
        val folder = imageImportFolder.value
        scope.launch {
            repository.importImage(folder, uri) ?: return@launch
            tree.value = repository.tree()
            // The folder and what ancestorsOf returns for it are added to the expanded set, so the
            // imported image is visible. A blank folder adds nothing.
            if (folder.isNotBlank()) expandedFolders.value = expandedFolders.value + ancestorsOf(folder) + folder
        }
    }
    val exportZipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        // The folder is captured on the main thread before the export coroutine starts.
        val folder = exportFolder.value
        scope.launch { repository.exportZip(folder, uri) }
    }
    val externalFolderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        // A null name means the repository refused the chosen folder, and nothing below changes.
        val name = repository.createExternalLibrary(uri) ?: return@rememberLauncherForActivityResult
        // The name reaches the prefs through the PersistEffect for currentLibrary. The tree then
        // reloads through the tick increment at the end of this callback.
        currentLibrary.value = name
        libraries.value = repository.listLibraries()
        currentPath.value = null
        openTabs.value = emptyList()
        expandedFolders.value = emptySet()
        searchRequest.value = null
        treeRefreshTick.intValue += 1
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // BoxWithConstraints supplies maxWidth and maxHeight, which the AI chat uses to choose its
        // layout.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The settings show instead of the notes; the holders keep the rest as it was.
            if (!settingsOpen.value) MarkdownNotesBoxContent(
                repository = repository,
                currentPath = currentPath,
                editorFraction = editorFraction,
                aiConversationId = aiConversationId,
                aiOpen = aiOpen,
                scope = scope,
                initialShowTodo = openTodoRequest && servedRequest.intValue != requestVersion,
                initialTodoAdd = openTodoAddRequest,
                initialTodoPromptId = todoPromptId,
                initialShowSticky = openStickyRequest && servedRequest.intValue != requestVersion,
                initialStickyDate = stickyDate,
                initialStickyId = stickyPromptId,
                initialStickyAdd = openStickyAddRequest,
                initialRequestVersion = requestVersion,
                searchRequest = searchRequest,
                minimapEnabled = minimapEnabled,
                syncScroll = syncScroll,
                editorWrap = editorWrap,
                showLineNumbers = showLineNumbers,
                backgroundImagePath = backgroundImagePath,
                backgroundOpacity = backgroundOpacity,
                highlightIndex = highlightIndex,
                openTabs = openTabs,
                drawerOpen = drawerOpen,
                layoutSheetOpen = layoutSheetOpen,
                settingsOpen = settingsOpen,
                aiInitialPrompt = aiInitialPrompt,
                aiSelection = aiSelection,
                aiDrawerOpen = aiDrawerOpen,
                aiSessionNonce = aiSessionNonce,
                aiConfig = aiConfig,
                noteReloadTick = noteReloadTick,
                searchInitialQuery = searchInitialQuery,
                searchOpen = searchOpen,
                tree = tree,
                recentNotes = recentNotes,
                expandedFolders = expandedFolders,
                settingsContactKey = settingsContactKey,
                sidebarMode = sidebarMode,
                imageViewerPath = imageViewerPath,
                importLauncher = importLauncher,
                imageImportLauncher = imageImportLauncher,
                exportZipLauncher = exportZipLauncher,
                conversationStore = conversationStore,
                dialog = dialog,
                imageImportFolder = imageImportFolder,
                exportFolder = exportFolder,
                conversations = conversations,
                outlineHeadings = outlineHeadings,
            )
            // The chat is drawn over the notes. When the window is wider than tall it takes 45% of
            // the width at the top-right; otherwise it fills the screen.
            if (aiOpen.value) {
                AiChatScreen(
                    repository, conversationStore, scope, aiConfig.value, aiPermission, aiCollapseTools.value,
                    aiReminderTools.value, aiOpen, aiConversationId, aiInitialPrompt, aiSelection, aiSessionNonce,
                    aiDrawerOpen, drawerOpen, sidebarMode, settingsOpen, conversations, tree, noteReloadTick,
                    // In landscape the chat sits beside the note, so a selection can still be drawn.
                    if (maxWidth > maxHeight) Modifier.fillMaxHeight().fillMaxWidth(0.45f).align(Alignment.TopEnd)
                    else Modifier.fillMaxSize()
                )
            }
            // The sheet edits the same holders the editor reads, and their PersistEffects save
            // each change.
            if (layoutSheetOpen.value) {
                LayoutSheet(
                    editorFraction = editorFraction,
                    minimapEnabled = minimapEnabled,
                    syncScroll = syncScroll,
                    editorWrap = editorWrap,
                    showLineNumbers = showLineNumbers,
                    onClose = { layoutSheetOpen.value = false }
                )
            }
            // A non-null path both opens the viewer and names the image. Closing the viewer sets
            // it back to null.
            imageViewerPath.value?.let { path ->
                ImageViewer(repository, path, onClose = { imageViewerPath.value = null })
            }
            // TreeDialogHost is always composed, so setting dialog from the drawer's callbacks is
            // enough to show the matching dialog.
            TreeDialogHost(
                dialog = dialog,
                repository = repository,
                scope = scope,
                tree = tree,
                currentPath = currentPath,
                openTabs = openTabs,
                searchRequest = searchRequest,
                expandedFolders = expandedFolders,
                drawerOpen = drawerOpen,
            )
            // Last, so that it covers whatever else is open (the AI chat keeps its session below).
            if (settingsOpen.value) {
                // The overlay receives prefs, currentLibrary, libraries and every holder that
                // LibraryActions.switchLibrary clears, so a library change from the settings can
                // reset them.
                MarkdownNotesSettingsOverlay(
                    currentTheme, onThemeChange, minimapEnabled, syncScroll, editorWrap, showLineNumbers,
                    backgroundImagePath, backgroundOpacity, scope, repository, currentLibrary, prefs, currentPath,
                    externalFolderLauncher, highlightIndex, aiPermission, aiCollapseTools, aiReminderTools,
                    aiConversationId, aiOpen, libraries, openTabs, recentNotes, expandedFolders, searchRequest,
                    treeRefreshTick, aiConfig, settingsOpen, aiInitialPrompt, aiSelection, aiDrawerOpen,
                    aiSessionNonce, drawerOpen, settingsContactKey
                ).Content()
            }
        }
    }
}

/** Writes [state] to the prefs each time it changes. */
@Composable
private fun <T> PersistEffect(prefs: SharedPreferences, state: MutableState<T>, write: SharedPreferences.Editor.(T) -> Unit) {
    // Reading state.value during composition subscribes this call to the holder, so each change
    // recomposes it with the new value.
    val value = state.value
    // The LaunchedEffect restarts only when the value changes by equals. apply() queues the write
    // instead of blocking the main thread.
    LaunchedEffect(value) { prefs.edit().apply { write(value) }.apply() }
}

private const val KEY_RECENT = "recent_notes"
/**
 * This key string is the same as LibraryActions' KEY_CURRENT_LIBRARY, so both files read and write
 * one entry.
 */
private const val KEY_LIBRARY = "current_library"
private const val KEY_EDITOR_FRACTION = "editor_fraction"
private const val KEY_MINIMAP = "minimap_enabled"
private const val KEY_SYNC_SCROLL = "sync_scroll"
private const val KEY_WRAP = "editor_wrap"
private const val KEY_LINE_NUMBERS = "show_line_numbers"
private const val KEY_BACKGROUND = "background_image_path"
private const val KEY_BACKGROUND_OPACITY = "background_opacity"
private const val KEY_HIGHLIGHT = "highlight_index"
/**
 * The permission is stored by its enum name, and an unknown name reads back as ASK.
 */
private const val KEY_AI_PERMISSION = "ai_permission"
private const val KEY_AI_COLLAPSE_TOOLS = "ai_collapse_tools"
private const val KEY_AI_REMINDER_TOOLS = "ai_reminder_tools"
