/*
 * Creates a folder under the NewFolder dialog's parent and reloads the tree, then adds the new
 * folder to the expanded set.
 */
package com.example.markdownnotes.ui

import androidx.compose.runtime.MutableState
import com.example.markdownnotes.data.FileEntry
import com.example.markdownnotes.data.NoteRepository

internal suspend fun createFolderAction(
    repository: NoteRepository,
    currentDialog: TreeDialog,
    name: String,
    tree: MutableState<FileEntry?>,
    expandedFolders: MutableState<Set<String>>,
) {
    // Any other dialog kind makes this cast throw, so nothing is created then.
    val folder = currentDialog as TreeDialog.NewFolder
    val created = repository.createFolder(folder.parentPath, name)
    tree.value = repository.tree()
    // Expand the new folder and every folder above it
    expandedFolders.value = expandedFolders.value + ancestorsOf(created) + created
}
