/*
 * Creates a note in the NewNote dialog's folder, reloads the tree so the note shows, then opens
 * the note, clears any pending search, expands its folders and closes the drawer.
 */
package com.example.markdownnotes.ui

import androidx.compose.runtime.MutableState
import com.example.markdownnotes.data.FileEntry
import com.example.markdownnotes.data.NoteRepository

internal suspend fun createNoteAction(
    repository: NoteRepository,
    currentDialog: TreeDialog,
    name: String,
    tree: MutableState<FileEntry?>,
    currentPath: MutableState<String?>,
    searchRequest: MutableState<EditorSearchRequest?>,
    expandedFolders: MutableState<Set<String>>,
    drawerOpen: MutableState<Boolean>,
) {
    // Any other dialog kind throws ClassCastException before anything is created.
    val folder = currentDialog as TreeDialog.NewNote
    val created = repository.createNote(folder.folderPath, name)
    tree.value = repository.tree()
    currentPath.value = created
    searchRequest.value = null
    expandedFolders.value += ancestorsOf(created)
    drawerOpen.value = false
}
