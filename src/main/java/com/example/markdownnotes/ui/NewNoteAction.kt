/*
 * Creates a note with a fixed title through the repository, then reloads the whole file tree and
 * selects the new path. It also drops any pending editor search request. execute suspends, so it
 * has to run in a coroutine.
 */
package com.example.markdownnotes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.example.markdownnotes.data.FileEntry
import com.example.markdownnotes.data.NoteRepository

internal class NewNoteAction(
    private val repository: NoteRepository,
    private val treeState: MutableState<FileEntry?>,
    private val currentPathState: MutableState<String?>,
    private val searchRequestState: MutableState<EditorSearchRequest?>,
) {
    private var tree by treeState
    private var currentPath by currentPathState
    private var searchRequest by searchRequestState

    suspend fun execute() {
        val path = repository.createNote("", "未命名笔记")
        // The tree is reloaded after creation so that it contains the new entry.
        tree = repository.tree()
        currentPath = path
        // The old search is cleared so it is not applied to the newly opened note.
        searchRequest = null
    }
}
