/*
 * Wraps GlobalSearchScreen around the host screen's shared state: the query is seeded from
 * searchInitialQuery, and closing clears searchOpen.
 */
package com.example.markdownnotes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.markdownnotes.data.NoteRepository

/** Global search screen; choosing a result opens the note and expands its folders. */
internal class MarkdownNotesSearchOverlay(
    private val repository: NoteRepository,
    private val currentPath: MutableState<String?>,
    private val searchInitialQuery: MutableState<String>,
    private val searchOpen: MutableState<Boolean>,
    private val expandedFolders: MutableState<Set<String>>,
    private val searchRequest: MutableState<EditorSearchRequest?>
) {
    @Composable
    operator fun invoke() {
        // A chosen result closes search and selects the note's path. It then adds the
        // ancestorsOf(path) folders to the existing expanded set rather than replacing it, so
        // folders that are already open stay open. Finally, it hands the query and line to the
        // editor through searchRequest.
        GlobalSearchScreen(
            repository = repository,
            initialQuery = searchInitialQuery.value,
            onClose = { searchOpen.value = false },
            onResult = { path, query, line ->
                searchOpen.value = false
                currentPath.value = path
                expandedFolders.value = expandedFolders.value + ancestorsOf(path)
                searchRequest.value = EditorSearchRequest(query, line)
            }
        )
    }
}
