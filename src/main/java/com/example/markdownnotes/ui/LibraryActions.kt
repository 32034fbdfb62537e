/*
 * The settings screen's library actions: switch to a library, create one and switch to it, and
 * delete one. Each switches the repository, remembers the library in the prefs, clears what
 * belonged to the library left behind (the open note, tabs, recent notes, expanded folders and the
 * editor search), lists the libraries again and reloads the tree through treeRefreshTick.
 */
package com.example.markdownnotes.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.markdownnotes.data.NoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The prefs key under which the app remembers the open library. */
private const val KEY_CURRENT_LIBRARY = "current_library"

/** Switches to the library [name] ("" is the default one); an unknown name falls back to "". */
internal fun switchLibrary(
    scope: CoroutineScope,
    repository: NoteRepository,
    prefs: SharedPreferences,
    currentLibrary: MutableState<String>,
    libraries: MutableState<List<String>>,
    currentPath: MutableState<String?>,
    openTabs: MutableState<List<String>>,
    recentNotes: MutableState<List<String>>,
    expandedFolders: MutableState<Set<String>>,
    searchRequest: MutableState<EditorSearchRequest?>,
    treeRefreshTick: MutableIntState,
    name: String,
) {
    repository.switchLibrary(name)
    currentLibrary.value = repository.currentLibrary
    prefs.edit().putString(KEY_CURRENT_LIBRARY, repository.currentLibrary).apply()
    currentPath.value = null
    openTabs.value = emptyList()
    recentNotes.value = emptyList()
    expandedFolders.value = emptySet()
    searchRequest.value = null
    scope.launch {
        libraries.value = repository.listLibraries()
        treeRefreshTick.intValue += 1
    }
}

/** Creates the library [name] and switches to it; a name the repository refuses changes nothing. */
internal fun createLibraryAndSwitch(
    repository: NoteRepository,
    libraries: MutableState<List<String>>,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    currentLibrary: MutableState<String>,
    currentPath: MutableState<String?>,
    openTabs: MutableState<List<String>>,
    recentNotes: MutableState<List<String>>,
    expandedFolders: MutableState<Set<String>>,
    searchRequest: MutableState<EditorSearchRequest?>,
    treeRefreshTick: MutableIntState,
    name: String,
) {
    val created = repository.createLibrary(name) ?: return
    libraries.value = repository.listLibraries()
    switchLibrary(
        scope, repository, prefs, currentLibrary, libraries, currentPath, openTabs, recentNotes,
        expandedFolders, searchRequest, treeRefreshTick, created
    )
}

/** Deletes the library [name]; when it was the open one, the default library opens instead. */
internal fun deleteLibrary(
    repository: NoteRepository,
    currentLibrary: MutableState<String>,
    libraries: MutableState<List<String>>,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    currentPath: MutableState<String?>,
    openTabs: MutableState<List<String>>,
    recentNotes: MutableState<List<String>>,
    expandedFolders: MutableState<Set<String>>,
    searchRequest: MutableState<EditorSearchRequest?>,
    treeRefreshTick: MutableIntState,
    name: String,
) {
    val wasCurrent = currentLibrary.value == name
    if (!repository.deleteLibrary(name)) return
    libraries.value = repository.listLibraries()
    if (wasCurrent) {
        switchLibrary(
            scope, repository, prefs, currentLibrary, libraries, currentPath, openTabs, recentNotes,
            expandedFolders, searchRequest, treeRefreshTick, ""
        )
    }
}
