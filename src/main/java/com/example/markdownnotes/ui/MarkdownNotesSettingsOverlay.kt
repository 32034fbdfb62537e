/*
 * Shows the settings screen and connects it to app-wide state held in Compose state holders that
 * the caller passes in. Each setting is read from its holder's current value, and each change
 * callback writes the new value back, so whoever owns the holders sees the update on the next
 * recomposition. Library selection, creation and deletion hand the chosen name, together with the
 * scope, repository, prefs and the navigation and tree holders, to switchLibrary,
 * createLibraryAndSwitch and deleteLibrary. An AI query from settings hides settings and then
 * calls startNewAi.
 */
package com.example.markdownnotes.ui

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.markdownnotes.ai.AiConfig
import com.example.markdownnotes.ai.AiPermission
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.ui.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope

/**
 * Owns no state of its own and only keeps references to holders owned by the caller. Writes made
 * here, such as through aiConfig or openTabs, therefore reach every other reader of the same
 * holder. The many holders are forwarded unchanged to the library and AI helpers.
 */
internal class MarkdownNotesSettingsOverlay(
    private val themeMode: ThemeMode,
    private val onThemeModeChange: (ThemeMode) -> Unit,
    private val minimapEnabled: MutableState<Boolean>,
    private val syncScroll: MutableState<Boolean>,
    private val editorWrap: MutableState<Boolean>,
    private val showLineNumbers: MutableState<Boolean>,
    private val backgroundImagePath: MutableState<String?>,
    private val backgroundOpacity: MutableState<Float>,
    private val scope: CoroutineScope,
    private val repository: NoteRepository,
    private val currentLibrary: MutableState<String>,
    private val prefs: SharedPreferences,
    private val currentPath: MutableState<String?>,
    private val externalFolderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val highlightIndex: MutableIntState,
    private val aiPermission: MutableState<AiPermission>,
    private val aiCollapseTools: MutableState<Boolean>,
    private val aiReminderTools: MutableState<Boolean>,
    private val aiConversationId: MutableState<String?>,
    private val aiOpen: MutableState<Boolean>,
    private val libraries: MutableState<List<String>>,
    private val openTabs: MutableState<List<String>>,
    private val recentNotes: MutableState<List<String>>,
    private val expandedFolders: MutableState<Set<String>>,
    private val searchRequest: MutableState<EditorSearchRequest?>,
    private val treeRefreshTick: MutableIntState,
    private val aiConfig: MutableState<AiConfig>,
    private val settingsOpen: MutableState<Boolean>,
    private val aiInitialPrompt: MutableState<String?>,
    private val aiSelection: MutableState<AiSelection?>,
    private val aiDrawerOpen: MutableState<Boolean>,
    private val aiSessionNonce: MutableIntState,
    private val drawerOpen: MutableState<Boolean>,
    private val settingsContactKey: MutableIntState
) {
    // Must run inside a composition. Reading each holder's value here subscribes this call to it,
    // so any later write, whether from these callbacks or from elsewhere, recomposes the screen
    // with the new value. highlightIndex.intValue is used directly as an index into
    // HighlightPalette, so it must be a valid index into that palette when this runs.
    @Composable
    fun Content() {
            // The highlight callback stores the palette index rather than a colour. For example,
            // choosing index 2 sets highlightIndex to 2, and the next composition passes
            // HighlightPalette[2] as searchHighlightColor. In onAiQuery, settingsOpen is set to
            // false before startNewAi receives the prompt, so settings is already closed when the
            // new AI session begins. onClose both hides settings and resets settingsContactKey to
            // 0, so the next time settings opens it receives contactKey 0 unless something else
            // sets the key first.
            SettingsScreen(
                currentTheme = themeMode,
                onThemeChange = onThemeModeChange,
                minimapEnabled = minimapEnabled.value,
                                    onMinimapEnabledChange = { minimapEnabled.value = it },
                syncScroll = syncScroll.value,
                onSyncScrollChange = { syncScroll.value = it },
                editorWrap = editorWrap.value,
                onEditorWrapChange = { editorWrap.value = it },
                showLineNumbers = showLineNumbers.value,
                onShowLineNumbersChange = { showLineNumbers.value = it },
                backgroundImagePath = backgroundImagePath.value,
                onBackgroundImagePathChange = { backgroundImagePath.value = it },
                backgroundOpacity = backgroundOpacity.value,
                onBackgroundOpacityChange = { backgroundOpacity.value = it },
                libraries = libraries.value,
                currentLibrary = currentLibrary.value,
                onLibrarySelected = { switchLibrary(scope, repository, prefs, currentLibrary, libraries, currentPath, openTabs, recentNotes, expandedFolders, searchRequest, treeRefreshTick, it) },
                onCreateLibrary = { createLibraryAndSwitch(repository, libraries, scope, prefs, currentLibrary, currentPath, openTabs, recentNotes, expandedFolders, searchRequest, treeRefreshTick, it) },
                onDeleteLibrary = { deleteLibrary(repository, currentLibrary, libraries, scope, prefs, currentPath, openTabs, recentNotes, expandedFolders, searchRequest, treeRefreshTick, it) },
                onPickExternalFolder = { externalFolderLauncher.launch(null) },
                searchHighlightColor = HighlightPalette[highlightIndex.intValue],
                onSearchHighlightColorChange = { index ->
                    highlightIndex.intValue = index
                },
                aiConfig = aiConfig.value,
                onAiConfigChange = { aiConfig.value = it },
                aiPermission = aiPermission.value,
                onAiPermissionChange = { aiPermission.value = it },
                aiCollapseTools = aiCollapseTools.value,
                onAiCollapseToolsChange = { aiCollapseTools.value = it },
                aiReminderTools = aiReminderTools.value,
                onAiReminderToolsChange = { aiReminderTools.value = it },
                onAiQuery = { prompt ->
                    settingsOpen.value = false
                    startNewAi(aiConversationId, aiInitialPrompt, aiSelection, aiOpen, aiDrawerOpen, aiSessionNonce, drawerOpen, prompt)
                },
                contactKey = settingsContactKey.intValue,
                onClose = { settingsOpen.value = false; settingsContactKey.intValue = 0 }
            )
    }
}
