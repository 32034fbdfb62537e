/*
 * Deletes an entry, closes tabs for it or anything beneath it, and reloads the tree.
 */
package com.example.markdownnotes.ui

import androidx.compose.runtime.MutableState
import com.example.markdownnotes.data.FileEntry
import com.example.markdownnotes.data.NoteRepository

internal suspend fun deleteEntryAction(
    repository: NoteRepository,
    entry: FileEntry,
    openTabs: MutableState<List<String>>,
    currentPath: MutableState<String?>,
    searchRequest: MutableState<EditorSearchRequest?>,
    tree: MutableState<FileEntry?>,
) {
    // A failed delete leaves tabs and the open note as they are; the tree still reloads.
    runCatching { repository.delete(entry.path) }.onFailure { tree.value = repository.tree(); return }
    openTabs.value = openTabs.value.filterNot { it == entry.path || it.startsWith("${entry.path}/") }
    when {
        currentPath.value == entry.path || currentPath.value?.startsWith("${entry.path}/") == true -> {
            // When the open note was removed, the first remaining tab opens, or null if none
            // remain.
            currentPath.value = openTabs.value.firstOrNull()
            searchRequest.value = null
        }
    }
    tree.value = repository.tree()
}
