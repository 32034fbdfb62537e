/*
 * Small state helpers that the shell's pieces share: opening and closing notes and tabs, reloading
 * the tree, finding a path in it, listing a path's folders, and starting or opening an AI session.
 * Each one only writes the holders it is handed.
 */
package com.example.markdownnotes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.markdownnotes.data.FileEntry
import com.example.markdownnotes.data.NoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** How many paths the home pane's recent list keeps. */
private const val RECENT_LIMIT = 20

/** Opens [path] in the editor, as a tab and as the newest recent note, and leaves the AI view. */
internal fun openNote(
    currentPath: MutableState<String?>,
    openTabs: MutableState<List<String>>,
    recentNotes: MutableState<List<String>>,
    searchRequest: MutableState<EditorSearchRequest?>,
    drawerOpen: MutableState<Boolean>,
    aiOpen: MutableState<Boolean>,
    aiDrawerOpen: MutableState<Boolean>,
    aiInitialPrompt: MutableState<String?>,
    aiSelection: MutableState<AiSelection?>,
    expandedFolders: MutableState<Set<String>>,
    path: String,
) {
    if (path !in openTabs.value) openTabs.value = openTabs.value + path
    recentNotes.value = (listOf(path) + recentNotes.value.filterNot { it == path }).take(RECENT_LIMIT)
    expandedFolders.value = expandedFolders.value + ancestorsOf(path)
    currentPath.value = path
    searchRequest.value = null
    drawerOpen.value = false
    aiOpen.value = false
    aiDrawerOpen.value = false
    aiInitialPrompt.value = null
    aiSelection.value = null
}

/** Closes the tab [path]; when it was the open note, its neighbour opens, or none is left. */
internal fun closeTab(
    openTabs: MutableState<List<String>>,
    currentPath: MutableState<String?>,
    searchRequest: MutableState<EditorSearchRequest?>,
    path: String,
) {
    val tabs = openTabs.value
    val index = tabs.indexOf(path)
    if (index < 0) return
    val remaining = tabs - path
    openTabs.value = remaining
    if (currentPath.value == path) {
        currentPath.value = remaining.getOrNull(index.coerceAtMost(remaining.size - 1))
        searchRequest.value = null
    }
}

/** Reloads the tree of the current library in [scope]. */
internal fun refreshTree(scope: CoroutineScope, repository: NoteRepository, tree: MutableState<FileEntry?>) {
    scope.launch { tree.value = repository.tree() }
}

/** Whether [path] is [entry] itself or stands anywhere below it. */
internal fun treeContains(entry: FileEntry, path: String): Boolean =
    entry.path == path || entry.children.any { treeContains(it, path) }

/** The folders above [path], outermost first: "a/b/c.md" gives ["a", "a/b"]. */
internal fun ancestorsOf(path: String): List<String> {
    val parts = path.split('/').dropLast(1)
    return parts.indices.map { parts.subList(0, it + 1).joinToString("/") }
}

/** Opens a fresh AI session, optionally sending [prompt] first. */
internal fun startNewAi(
    aiConversationId: MutableState<String?>,
    aiInitialPrompt: MutableState<String?>,
    aiSelection: MutableState<AiSelection?>,
    aiOpen: MutableState<Boolean>,
    aiDrawerOpen: MutableState<Boolean>,
    aiSessionNonce: MutableIntState,
    drawerOpen: MutableState<Boolean>,
    prompt: String? = null,
) {
    aiConversationId.value = null
    aiInitialPrompt.value = prompt?.takeIf { it.isNotBlank() }
    aiSelection.value = null
    aiSessionNonce.intValue += 1
    aiOpen.value = true
    aiDrawerOpen.value = false
    drawerOpen.value = false
}

/** Opens the saved conversation [conversationId] in the AI view. */
internal fun openAi(
    aiConversationId: MutableState<String?>,
    aiInitialPrompt: MutableState<String?>,
    aiSelection: MutableState<AiSelection?>,
    aiOpen: MutableState<Boolean>,
    aiDrawerOpen: MutableState<Boolean>,
    aiSessionNonce: MutableIntState,
    drawerOpen: MutableState<Boolean>,
    conversationId: String,
) {
    startNewAi(aiConversationId, aiInitialPrompt, aiSelection, aiOpen, aiDrawerOpen, aiSessionNonce, drawerOpen)
    aiConversationId.value = conversationId
}
