/*
 * Draws a modal side drawer over the whole screen: a dimmed, tappable scrim with a panel on top
 * that hosts MarkdownNotesDrawerPanel. The class keeps no state of its own. It holds the host
 * screen's shared MutableState holders, the activity result launchers, a coroutine scope and the
 * conversation store, and passes each one unchanged to the panel. Anything the panel writes is
 * therefore what the rest of the screen reads. Tapping the scrim only sets drawerOpen to false,
 * and the caller that reads that flag decides when the overlay goes away.
 */
package com.example.markdownnotes.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.ai.AiConversationSummary
import com.example.markdownnotes.ai.ConversationStore
import com.example.markdownnotes.data.FileEntry
import kotlinx.coroutines.CoroutineScope

/**
 * screenWidth is multiplied and turned into dp directly, so it must already be a width in dp and
 * not in pixels. The other parameters are references to state owned elsewhere, and this class
 * never replaces them. Because of that, writes made here or in the panel reach every other reader
 * of the same holder.
 */
internal class MarkdownNotesDrawerOverlay(
    private val screenWidth: Float,
    private val drawerOpen: MutableState<Boolean>,
    private val imageViewerPath: MutableState<String?>,
    private val currentPath: MutableState<String?>,
    private val aiOpen: MutableState<Boolean>,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val imageImportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val exportZipLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val aiConversationId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val conversationStore: ConversationStore,
    private val sidebarMode: MutableState<SidebarMode>,
    private val tree: MutableState<FileEntry?>,
    private val expandedFolders: MutableState<Set<String>>,
    private val openTabs: MutableState<List<String>>,
    private val recentNotes: MutableState<List<String>>,
    private val searchRequest: MutableState<EditorSearchRequest?>,
    private val aiDrawerOpen: MutableState<Boolean>,
    private val aiInitialPrompt: MutableState<String?>,
    private val aiSelection: MutableState<AiSelection?>,
    private val dialog: MutableState<TreeDialog?>,
    private val searchInitialQuery: MutableState<String>,
    private val searchOpen: MutableState<Boolean>,
    private val settingsOpen: MutableState<Boolean>,
    private val layoutSheetOpen: MutableState<Boolean>,
    private val imageImportFolder: MutableState<String>,
    private val exportFolder: MutableState<String>,
    private val conversations: MutableState<List<AiConversationSummary>>,
    private val aiSessionNonce: MutableIntState,
    private val outlineHeadings: MutableState<List<OutlineHeading>>
) {
    // Declared as an operator so the host can call an instance like a composable function. The
    // panel width comes from screenWidth times 0.78. For example, a 400 dp screen gives a 312 dp
    // drawer and leaves 88 dp of scrim visible on the far side.
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Drawer overlay
        val drawerFraction = 0.78f
        // Children of a Box are drawn in order, so the panel sits above the scrim at the Box's
        // default top-start corner. Only taps outside the panel fall through to the scrim's click
        // handler. Swapping the two children would put the scrim over the panel.
        Box(modifier = Modifier.fillMaxSize()) {
            // Scrim behind the drawer; tapping it closes the drawer
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
                    .clickable { drawerOpen.value = false }
            )
            // Drawer panel
            Surface(
                modifier = Modifier
                    .fillMaxHeight()
                    .width((screenWidth * drawerFraction).dp),
                shape = RoundedCornerShape(topEnd = 24.dp, bottomEnd = 24.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 12.dp
            ) {
                // Every argument is passed by name, so the order of the parameters does not
                // matter. Any field added to the constructor must also be forwarded here. The
                // panel gets drawerOpen, searchOpen, settingsOpen and layoutSheetOpen as writable
                // holders. This lets it change which overlay is showing without a callback through
                // this class.
                MarkdownNotesDrawerPanel(
                    imageViewerPath = imageViewerPath,
                    currentPath = currentPath,
                    aiOpen = aiOpen,
                    importLauncher = importLauncher,
                    imageImportLauncher = imageImportLauncher,
                    exportZipLauncher = exportZipLauncher,
                    aiConversationId = aiConversationId,
                    scope = scope,
                    conversationStore = conversationStore,
                    sidebarMode = sidebarMode,
                    tree = tree,
                    expandedFolders = expandedFolders,
                    openTabs = openTabs,
                    recentNotes = recentNotes,
                    searchRequest = searchRequest,
                    aiDrawerOpen = aiDrawerOpen,
                    aiInitialPrompt = aiInitialPrompt,
                    aiSelection = aiSelection,
                    dialog = dialog,
                    imageImportFolder = imageImportFolder,
                    exportFolder = exportFolder,
                    conversations = conversations,
                    aiSessionNonce = aiSessionNonce,
                    outlineHeadings = outlineHeadings,
                    drawerOpen = drawerOpen,
                    searchOpen = searchOpen,
                    searchInitialQuery = searchInitialQuery,
                    settingsOpen = settingsOpen,
                    layoutSheetOpen = layoutSheetOpen
                )
            }
        }
    }
}
