/*
 * Renders the note app's sidebar as one of three panes (file tree, AI conversation list or heading
 * outline), picked from the shared sidebar mode. All state comes in as hoisted MutableState
 * holders. Each pane callback only writes to those holders or hands them to openNote, openAi,
 * startNewAi or DeleteConversationAction, so the panes never keep state of their own. Callbacks are
 * wrapped in remember so each pane gets the same lambda instances across recompositions; the keyed
 * ones are rebuilt only when a listed holder, launcher, scope or store object changes.
 */
package com.example.markdownnotes.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.markdownnotes.ai.AiConversationSummary
import com.example.markdownnotes.ai.ConversationStore
import com.example.markdownnotes.data.FileEntry
import com.example.markdownnotes.data.isImagePath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sidebar content: shows the file tree, the AI conversation list or the outline,
// depending on the current sidebar mode.
@Composable
internal fun MarkdownNotesDrawerPanel(
    imageViewerPath: MutableState<String?>,
    currentPath: MutableState<String?>,
    aiOpen: MutableState<Boolean>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    imageImportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportZipLauncher: ManagedActivityResultLauncher<String, Uri?>,
    aiConversationId: MutableState<String?>,
    scope: CoroutineScope,
    conversationStore: ConversationStore,
    sidebarMode: MutableState<SidebarMode>,
    tree: MutableState<FileEntry?>,
    expandedFolders: MutableState<Set<String>>,
    openTabs: MutableState<List<String>>,
    recentNotes: MutableState<List<String>>,
    searchRequest: MutableState<EditorSearchRequest?>,
    drawerOpen: MutableState<Boolean>,
    aiDrawerOpen: MutableState<Boolean>,
    aiInitialPrompt: MutableState<String?>,
    aiSelection: MutableState<AiSelection?>,
    dialog: MutableState<TreeDialog?>,
    searchInitialQuery: MutableState<String>,
    searchOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    layoutSheetOpen: MutableState<Boolean>,
    imageImportFolder: MutableState<String>,
    exportFolder: MutableState<String>,
    conversations: MutableState<List<AiConversationSummary>>,
    aiSessionNonce: MutableIntState,
    outlineHeadings: MutableState<List<OutlineHeading>>
) {
    // statusBarsPadding keeps the pane below the system status bar, and TopStart pins it to the
    // top-left corner.
    Box(
        modifier = Modifier.statusBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // Reading sidebarMode.value here subscribes this composable to the mode, so any pane's
        // switch callback recomposes it and swaps the pane. Each pane gets callbacks to switch to
        // the other two modes.
        when (sidebarMode.value) {
            // onToggleFolder replaces the folder set rather than mutating it, so the state change
            // triggers recomposition: with {"a"}, toggling "a" gives {} and toggling "b" gives
            // {"a", "b"}. onOpenEntry sends image paths to imageViewerPath and everything else to
            // openNote. The new, rename and delete callbacks only record which TreeDialog to show,
            // carrying the parent path or entry; nothing in the tree changes here.
            SidebarMode.FILES -> FileTreePane(
                root = tree.value,
                currentPath = currentPath.value,
                expandedFolders = expandedFolders.value,
                onToggleFolder = remember {
                    { path: String ->
                        expandedFolders.value =
                            if (expandedFolders.value.contains(path)) expandedFolders.value - path else expandedFolders.value + path
                    }
                },
                onOpenNote = remember(imageViewerPath, currentPath, aiOpen) {
                    { path: String ->
                        if (isImagePath(path)) imageViewerPath.value =
                            path else openNote(
                            currentPath,
                            openTabs,
                            recentNotes,
                            searchRequest,
                            drawerOpen,
                            aiOpen,
                            aiDrawerOpen,
                            aiInitialPrompt,
                            aiSelection,
                            expandedFolders,
                            path
                        )
                    }
                },
                onNewNote = remember {
                    { parentPath: String? ->
                        dialog.value = TreeDialog.NewNote(
                            parentPath.orEmpty()
                        )
                    }
                },
                onNewFolder = remember {
                    { parentPath: String? ->
                        dialog.value = TreeDialog.NewFolder(
                            parentPath.orEmpty()
                        )
                    }
                },
                onRenameEntry = remember {
                    { entry: FileEntry ->
                        dialog.value = TreeDialog.Rename(
                            entry
                        )
                    }
                },
                onDeleteEntry = remember {
                    { entry: FileEntry ->
                        dialog.value = TreeDialog.Delete(
                            entry
                        )
                    }
                },
                onOpenSearch = remember {
                    {
                        // Closes the drawer and clears the initial query before opening search, so
                        // search always starts with a blank query instead of the last one.
                        drawerOpen.value = false; searchInitialQuery.value = ""; searchOpen.value =
                        true
                    }
                },
                onOpenSettings = remember { { settingsOpen.value = true } },
                onOpenLayout = remember {
                    { drawerOpen.value = false; layoutSheetOpen.value = true }
                },
                onImport = remember(importLauncher) {
                    {
                        // Both MIME types are offered to the picker, so files reported as generic
                        // binary can be chosen along with text files. The launcher returns only
                        // the picked Uri.
                        importLauncher.launch(
                            arrayOf(
                                "text/*",
                                "application/octet-stream"
                            )
                        )
                    }
                },
                onImportImage = remember(imageImportLauncher) {
                    { folderPath: String ->
                        imageImportFolder.value = folderPath; imageImportLauncher.launch(
                        "image/*"
                    )
                    }
                },
                onExportFolder = remember(exportZipLauncher) {
                    { folderPath: String ->
                        exportFolder.value = folderPath
                        // The zip is named after the folder's last path segment,
                        // falling back to "速记笔记库" when that is blank.
                        val folderName =
                            folderPath.substringAfterLast('/').ifBlank { "速记笔记库" }
                        // The folder is stored in exportFolder before launching because the
                        // launcher's result is only the chosen Uri, and the target folder has to
                        // be read back from state. The onImportImage callback above uses
                        // imageImportFolder the same way. For example, "notes/work" suggests
                        // "work.zip", and "notes/" has an empty last segment, so it falls back to
                        // the default name.
                        exportZipLauncher.launch("$folderName.zip")
                    }
                },
                onOpenConversations = remember {
                    { sidebarMode.value = SidebarMode.CONVERSATIONS }
                },
                onOpenOutline = remember {
                    { sidebarMode.value = SidebarMode.OUTLINE }
                },
                onClose = remember { { drawerOpen.value = false } }
            )

            // onOpenConversation and onNewAi pass the same AI, drawer and nonce holders, so
            // opening a saved conversation and starting a new one update the same session state.
            // The nonce lets a fresh session be told apart even when the other values match.
            SidebarMode.CONVERSATIONS -> ConversationListPane(
                conversations = conversations.value,
                onOpenConversation = remember(aiConversationId, aiOpen) {
                    { conversationId: String ->
                        openAi(
                            aiConversationId,
                            aiInitialPrompt,
                            aiSelection,
                            aiOpen,
                            aiDrawerOpen,
                            aiSessionNonce,
                            drawerOpen,
                            conversationId
                        )
                    }
                },
                onDeleteConversation = remember(
                    scope,
                    conversationStore,
                    aiConversationId,
                    aiOpen
                ) {
                    { deletedId: String ->
                        scope.launch {
                            // Runs inside scope.launch, so the pane's callback returns at once.
                            // The id the pane reports, the conversations list and the AI id and
                            // open flags are handed to DeleteConversationAction, which writes its results
                            // back into those holders.
                            DeleteConversationAction(
                                conversationStore,
                                deletedId,
                                conversations,
                                aiConversationId,
                                aiOpen
                            ).execute()
                        }
                    }
                },
                onNewConversation = remember(aiConversationId, aiOpen) {
                    {
                        // Takes the same holders as openAi but no conversation id, so no existing
                        // conversation is selected.
                        startNewAi(
                            aiConversationId,
                            aiInitialPrompt,
                            aiSelection,
                            aiOpen,
                            aiDrawerOpen,
                            aiSessionNonce,
                            drawerOpen
                        )
                    }
                },
                onOpenFiles = remember { { sidebarMode.value = SidebarMode.FILES } },
                onOpenOutline = remember { { sidebarMode.value = SidebarMode.OUTLINE } },
                onOpenSettings = remember { { settingsOpen.value = true } },
                onClose = remember { { drawerOpen.value = false } }
            )

            SidebarMode.OUTLINE -> OutlinePane(
                headings = outlineHeadings.value,
                activePath = currentPath.value,
                onHeading = remember {
                    { heading: OutlineHeading ->
                        drawerOpen.value = false
                        // Jump the editor to the heading's line.
                        searchRequest.value = EditorSearchRequest("", heading.line + 1)
                    }
                },
                onShowFiles = remember { { sidebarMode.value = SidebarMode.FILES } },
                onShowConversations = remember {
                    { sidebarMode.value = SidebarMode.CONVERSATIONS }
                },
                onDrawerClose = remember { { drawerOpen.value = false } }
            )
        }
    }
}
