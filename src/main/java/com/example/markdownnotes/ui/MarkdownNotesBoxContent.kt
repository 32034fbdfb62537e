/*
 * Builds the main notes screen inside a constraints-aware box. A full-size row shows either the
 * note editor for the current path or an empty-state pane, and a sliding drawer and a search
 * surface sit above it. Every piece of state is a holder passed in by the caller: this function
 * reads the holders to configure its children and writes them from the children's callbacks, so
 * setting currentPath to null or to a path immediately swaps the body. Children of the box stack
 * in call order, so search covers the drawer and the drawer covers the body. Note creation runs in
 * the supplied coroutine scope.
 */
package com.example.markdownnotes.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.example.markdownnotes.ai.AiConfig
import com.example.markdownnotes.ai.AiConversationSummary
import com.example.markdownnotes.ai.ConversationStore
import com.example.markdownnotes.data.FileEntry
import com.example.markdownnotes.data.NoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns all the MutableState and MutableIntState holders, so the same state survives
 * when this content recomposes. The initial* values are only forwarded to the empty-state pane and
 * are not stored here.
 */
@Composable
internal fun BoxWithConstraintsScope.MarkdownNotesBoxContent(
    repository: NoteRepository,
    currentPath: MutableState<String?>,
    editorFraction: MutableState<Float>,
    aiConversationId: MutableState<String?>,
    aiOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    initialShowTodo: Boolean,
    initialTodoAdd: Boolean,
    initialTodoPromptId: String?,
    initialShowSticky: Boolean,
    initialStickyDate: String?,
    initialStickyId: String?,
    initialStickyAdd: Boolean,
    initialRequestVersion: Int,
    searchRequest: MutableState<EditorSearchRequest?>,
    minimapEnabled: MutableState<Boolean>,
    syncScroll: MutableState<Boolean>,
    editorWrap: MutableState<Boolean>,
    showLineNumbers: MutableState<Boolean>,
    backgroundImagePath: MutableState<String?>,
    backgroundOpacity: MutableState<Float>,
    highlightIndex: MutableIntState,
    openTabs: MutableState<List<String>>,
    drawerOpen: MutableState<Boolean>,
    layoutSheetOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    aiInitialPrompt: MutableState<String?>,
    aiSelection: MutableState<AiSelection?>,
    aiDrawerOpen: MutableState<Boolean>,
    aiSessionNonce: MutableIntState,
    aiConfig: MutableState<AiConfig>,
    noteReloadTick: MutableIntState,
    searchInitialQuery: MutableState<String>,
    searchOpen: MutableState<Boolean>,
    tree: MutableState<FileEntry?>,
    recentNotes: MutableState<List<String>>,
    expandedFolders: MutableState<Set<String>>,
    settingsContactKey: MutableIntState,
    sidebarMode: MutableState<SidebarMode>,
    imageViewerPath: MutableState<String?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, @JvmSuppressWildcards Uri?>,
    imageImportLauncher: ManagedActivityResultLauncher<String, @JvmSuppressWildcards Uri?>,
    exportZipLauncher: ManagedActivityResultLauncher<String, @JvmSuppressWildcards Uri?>,
    conversationStore: ConversationStore,
    dialog: MutableState<TreeDialog?>,
    imageImportFolder: MutableState<String>,
    exportFolder: MutableState<String>,
    conversations: MutableState<List<AiConversationSummary>>,
    outlineHeadings: MutableState<List<OutlineHeading>>,
) {
    // The box's maximum width constraint is read once here and passed to the drawer, which sits
    // outside the row.
    val screenWidth = maxWidth
    // Only the row gets status-bar padding. The drawer and the search surface are siblings of the
    // row and lay out without it.
    Row(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        // The row has this weighted box as its only child, so the box always takes the full row
        // width.
        Box(Modifier.weight(1f)) {
            // ---- Body ----
            currentPath.value?.let { notePath ->
                // Re-create the editor whenever the note or the search target changes.
                key(notePath, searchRequest.value) {
                    NoteEditorScreen(
                        notePath = notePath,
                        repository = repository,
                        editorFraction = editorFraction.value,
                        minimapEnabled = minimapEnabled.value,
                        syncScroll = syncScroll.value,
                        editorWrap = editorWrap.value,
                        showLineNumbers = showLineNumbers.value,
                        backgroundImagePath = backgroundImagePath.value,
                        backgroundOpacity = backgroundOpacity.value,
                        highlightColor = HighlightPalette[highlightIndex.intValue],
                        openTabs = openTabs.value,
                        onSelectTab = {
                            currentPath.value = it
                            searchRequest.value = null
                            drawerOpen.value = false
                        },
                        onCloseTab = { closeTab(openTabs, currentPath, searchRequest, it) },
                        initialSearchQuery = searchRequest.value?.query?.takeIf { it.isNotBlank() },
                        initialSearchLine = searchRequest.value?.line ?: 0,
                        onEditorFractionChange = { editorFraction.value = it },
                        onOpenSidebar = { drawerOpen.value = true },
                        onOpenLayout = { layoutSheetOpen.value = true },
                        onOpenSettings = { settingsOpen.value = true },
                        onOpenAi = {
                            startNewAi(aiConversationId, aiInitialPrompt, aiSelection, aiOpen, aiDrawerOpen, aiSessionNonce, drawerOpen)
                        },
                        aiConfig = aiConfig.value,
                        reloadTick = noteReloadTick.intValue,
                        onAddSelectionToAi = {
                            aiSelection.value = it
                            aiConversationId.value = null
                            aiInitialPrompt.value = null
                            aiSessionNonce.intValue += 1
                            aiOpen.value = true
                            aiDrawerOpen.value = false
                        },
                        onOpenGlobalSearch = {
                            searchInitialQuery.value = it
                            searchOpen.value = true
                        },
                        onNoteChanged = { refreshTree(scope, repository, tree) },
                        onNoteRenamed = {
                            // Tabs inside a renamed folder keep their relative path under the new name.
                            openTabs.value = openTabs.value.map { p ->
                                when {
                                    // An exact match is replaced with the new path. Renaming "a"
                                    // to "b" turns the tab list ["a", "a/x.md", "c.md"] into ["b",
                                    // "b/x.md", "c.md"].
                                    p == notePath -> it
                                    // The prefix check includes the slash, so renaming "a" leaves
                                    // a sibling such as "ab/y.md" untouched. The remainder "/x.md"
                                    // is added to the new name "b". The distinct() call that
                                    // follows drops a duplicate if the new path was already open
                                    // as a tab.
                                    p.startsWith("$notePath/") -> it + p.removePrefix(notePath)
                                    else -> p
                                }
                            }.distinct()
                            currentPath.value = it
                            searchRequest.value = null
                            refreshTree(scope, repository, tree)
                        },
                        onNoteDeleted = {
                            val remaining = openTabs.value.filterNot { it == notePath || it.startsWith("$notePath/") }
                            openTabs.value = remaining
                            currentPath.value = remaining.firstOrNull()
                            searchRequest.value = null
                            refreshTree(scope, repository, tree)
                        }
                    )
                }
            } ?: run {
                // Read once per recomposition. While the tree has not been loaded, entry is null
                // and the recent-files list below is empty.
                val entry = tree.value
                // Only recent notes that the current tree still contains are offered, at most six.
                // If a deleted note is still in recentNotes, it is filtered out here. Opening
                // search from this pane resets the initial query to an empty string, whereas the
                // editor's onSearch passes its own text.
                EmptyContentPane(
                    initialShowTodo = initialShowTodo,
                    initialTodoAdd = initialTodoAdd,
                    initialTodoPromptId = initialTodoPromptId,
                    initialShowSticky = initialShowSticky,
                    initialStickyDate = initialStickyDate,
                    initialStickyId = initialStickyId,
                    initialStickyAdd = initialStickyAdd,
                    initialRequestVersion = initialRequestVersion,
                    files = entry?.let { e -> recentNotes.value.filter { treeContains(e, it) } }.orEmpty().take(6),
                    onOpenNote = {
                        openNote(
                            currentPath, openTabs, recentNotes, searchRequest, drawerOpen, aiOpen,
                            aiDrawerOpen, aiInitialPrompt, aiSelection, expandedFolders, it
                        )
                    },
                    onOpenContact = {
                        settingsContactKey.intValue += 1
                        settingsOpen.value = true
                    },
                    onAskAi = { prompt ->
                        startNewAi(aiConversationId, aiInitialPrompt, aiSelection, aiOpen, aiDrawerOpen, aiSessionNonce, drawerOpen, prompt)
                    },
                    onOpenConversations = {
                        sidebarMode.value = SidebarMode.CONVERSATIONS
                        drawerOpen.value = true
                    },
                    onOpenDrawer = { drawerOpen.value = true },
                    onOpenLayout = { layoutSheetOpen.value = true },
                    onOpenSettings = { settingsOpen.value = true },
                    onOpenSearch = { searchInitialQuery.value = ""; searchOpen.value = true },
                    onNewNote = {
                        scope.launch {
                            // This runs inside scope.launch, so it follows the lifetime of the
                            // caller's scope rather than this composition.
                            // NewNoteAction replaces the tree with a fresh load before currentPath
                            // changes, so the body switches to the new note only after the tree
                            // holder has been updated, and it clears any leftover search request.
                            NewNoteAction(repository, tree, currentPath, searchRequest).execute()
                        }
                    }
                )
            }
        }
    }

    // ---- Drawer overlay (slides in from the left) ----
    AnimatedVisibility(
        visible = drawerOpen.value,
        enter = slideInHorizontally(tween(90)) { -it },
        exit = slideOutHorizontally(tween(80)) { -it }
    ) {
        // The drawer receives the same holders as the body, so anything it writes is seen directly
        // by the body and by search. Examples are currentPath, openTabs, tree and sidebarMode. The
        // surrounding AnimatedVisibility slides the drawer in and out by its own full width from
        // the left, taking 90 ms to enter and 80 ms to exit.
        MarkdownNotesDrawerOverlay(
            screenWidth = screenWidth.value,
            drawerOpen = drawerOpen,
            imageViewerPath = imageViewerPath,
            currentPath = currentPath,
            aiOpen = aiOpen,
            importLauncher = importLauncher,
            imageImportLauncher = imageImportLauncher,
            exportZipLauncher = exportZipLauncher,
            aiConversationId = aiConversationId,
            scope = scope,
            conversationStore = conversationStore,
            sidebarMode = sidebarMode,
            tree = tree,
            expandedFolders = expandedFolders,
            openTabs = openTabs,
            recentNotes = recentNotes,
            searchRequest = searchRequest,
            aiDrawerOpen = aiDrawerOpen,
            aiInitialPrompt = aiInitialPrompt,
            aiSelection = aiSelection,
            dialog = dialog,
            searchInitialQuery = searchInitialQuery,
            searchOpen = searchOpen,
            settingsOpen = settingsOpen,
            layoutSheetOpen = layoutSheetOpen,
            imageImportFolder = imageImportFolder,
            exportFolder = exportFolder,
            conversations = conversations,
            aiSessionNonce = aiSessionNonce,
            outlineHeadings = outlineHeadings
        )(this)
    }

    // The search surface is emitted last and fills the whole box, so while searchOpen is true it
    // covers both the body and the drawer. It has no animation, so it appears and disappears in a
    // single frame.
    if (searchOpen.value) Surface(Modifier
                        .fillMaxSize(),
                    color = MaterialTheme.colorScheme.surface) {
                        // MarkdownNotesSearchOverlay shares searchRequest with the editor. Because the editor
                        // is keyed on that value, any new request written there rebuilds the
                        // editor with the new query and line.
                        MarkdownNotesSearchOverlay(
                            repository = repository,
                            currentPath = currentPath,
                            searchInitialQuery = searchInitialQuery,
                            searchOpen = searchOpen,
                            expandedFolders = expandedFolders,
                            searchRequest = searchRequest)()
                    }
}
