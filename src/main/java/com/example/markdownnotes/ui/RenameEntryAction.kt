/*
 * Renames a tree entry and, only on success, moves the open note path to its new location and
 * reloads the tree; failures, including a wrong dialog kind, are swallowed.
 */
package com.example.markdownnotes.ui

import androidx.compose.runtime.MutableState
import com.example.markdownnotes.data.FileEntry
import com.example.markdownnotes.data.NoteRepository

internal suspend fun renameEntryAction(
    repository: NoteRepository,
    currentDialog: TreeDialog,
    name: String,
    tree: MutableState<FileEntry?>,
    currentPath: MutableState<String?>,
    openTabs: MutableState<List<String>>,
) {
    runCatching { repository.rename((currentDialog as TreeDialog.Rename).entry.path, name) }
        .onSuccess { renamedPath ->
            val oldPath = (currentDialog as TreeDialog.Rename).entry.path
            // Example: renaming folder a to b while a/x.md is open gives "b" + "/x.md" = b/x.md;
            // the trailing-slash test keeps a sibling like ab/x.md unchanged.
            if (currentPath.value == oldPath) {
                currentPath.value = renamedPath
            } else if (currentPath.value?.startsWith("$oldPath/") == true) {
                // The open note was inside the renamed folder
                currentPath.value = renamedPath + currentPath.value!!.removePrefix(oldPath)
            }
            // Open tabs of the entry or of anything beneath it follow the new name.
            openTabs.value = openTabs.value.map { if (it == oldPath || it.startsWith("$oldPath/")) renamedPath + it.removePrefix(oldPath) else it }.distinct()
            tree.value = repository.tree()
        }
}
