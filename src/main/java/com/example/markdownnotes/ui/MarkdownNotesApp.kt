/*
 * The top of the app's UI, called by MainActivity. It builds the note repository and the app's
 * shared preferences, seeds an empty library with the welcome notes, holds the app-wide state
 * holders that the shell's pieces take, and shows the home pane. The launch requests from widgets
 * and notifications go to the home pane, which hosts the screens they open.
 */
package com.example.markdownnotes.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.example.markdownnotes.data.FileEntry
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.ui.theme.ThemeMode
import kotlinx.coroutines.launch

@Composable
fun MarkdownNotesApp(
    currentTheme: ThemeMode,
    onThemeChange: (ThemeMode) -> Unit,
    openTodoRequest: Boolean,
    openTodoAddRequest: Boolean,
    todoPromptId: String?,
    openStickyRequest: Boolean,
    stickyDate: String?,
    stickyPromptId: String?,
    openStickyAddRequest: Boolean,
    requestVersion: Int,
) {
    val context = LocalContext.current
    val repository = remember { NoteRepository(context) }
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("markdown_notes_prefs", Context.MODE_PRIVATE) }

    val currentPath = remember { mutableStateOf<String?>(null) }
    val tree = remember { mutableStateOf<FileEntry?>(null) }
    val recentNotes = remember { mutableStateOf<List<String>>(emptyList()) }
    val openTabs = remember { mutableStateOf<List<String>>(emptyList()) }
    val drawerOpen = remember { mutableStateOf(false) }
    val layoutSheetOpen = remember { mutableStateOf(false) }
    val settingsOpen = remember { mutableStateOf(false) }
    val settingsContactKey = remember { mutableIntStateOf(0) }
    val searchInitialQuery = remember { mutableStateOf("") }
    val searchOpen = remember { mutableStateOf(false) }
    val aiOpen = remember { mutableStateOf(false) }
    val aiInitialPrompt = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(repository) {
        repository.seedIfEmpty()
        tree.value = repository.tree()
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            EmptyContentPane(
                initialShowTodo = openTodoRequest,
                initialTodoAdd = openTodoAddRequest,
                initialTodoPromptId = todoPromptId,
                initialShowSticky = openStickyRequest,
                initialStickyDate = stickyDate,
                initialStickyId = stickyPromptId,
                initialStickyAdd = openStickyAddRequest,
                initialRequestVersion = requestVersion,
                files = recentNotes.value.take(6),
                onOpenNote = {
                    recentNotes.value = (listOf(it) + recentNotes.value.filterNot { p -> p == it }).take(20)
                    openTabs.value = (openTabs.value + it).distinct()
                    currentPath.value = it
                },
                onOpenContact = {
                    settingsContactKey.intValue += 1
                    settingsOpen.value = true
                },
                onAskAi = { prompt ->
                    aiInitialPrompt.value = prompt
                    aiOpen.value = true
                },
                onOpenConversations = { drawerOpen.value = true },
                onOpenDrawer = { drawerOpen.value = true },
                onOpenLayout = { layoutSheetOpen.value = true },
                onOpenSettings = { settingsOpen.value = true },
                onOpenSearch = { searchInitialQuery.value = ""; searchOpen.value = true },
                onNewNote = {
                    scope.launch {
                        currentPath.value = repository.createNote("", "未命名笔记")
                        tree.value = repository.tree()
                    }
                },
            )
        }
    }
}
