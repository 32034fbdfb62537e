/*
 * Shows the conversation list pane below the status bar and turns each of its callbacks into
 * writes on state holders owned by the caller, so the AI panel, drawers, sidebar and settings
 * react through recomposition. Opening an existing conversation or starting a new one sets the id
 * (null for new) and clears any initial prompt. It then increments the session nonce, which
 * changes even when the id stays the same, and closes the conversation drawer.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.example.markdownnotes.ai.AiConversationSummary
import com.example.markdownnotes.ai.ConversationStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ConversationListContent(
    conversations: MutableState<List<AiConversationSummary>>,
    aiConversationId: MutableState<String?>,
    aiInitialPrompt: MutableState<String?>,
    aiSessionNonce: MutableIntState,
    aiDrawerOpen: MutableState<Boolean>,
    drawerOpen: MutableState<Boolean>,
    sidebarMode: MutableState<SidebarMode>,
    settingsOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    conversationStore: ConversationStore,
    aiOpen: MutableState<Boolean>,
    aiSelection: MutableState<AiSelection?>,
    conversationRefresh: MutableIntState,
) {
    Box(Modifier.statusBarsPadding()) {
        ConversationListPane(
            conversations = conversations.value,
            onOpenConversation = { id ->
                aiConversationId.value = id
                aiInitialPrompt.value = null
                aiSessionNonce.intValue++
                aiDrawerOpen.value = false
            },
            onDeleteConversation = { id ->
                scope.launch {
                    // Deletion runs in the caller's scope, and the list is reloaded only after the
                    // delete completes so the removed entry does not reappear.
                    conversationStore.delete(id)
                    conversationStore.listInto { conversations.value = it }
                    // If the deleted conversation is the one currently open, the AI view is closed
                    // rather than left on a removed id; otherwise only the refresh counter is
                    // bumped so observers reload.
                    if (aiConversationId.value == id) {
                        aiConversationId.value = null
                        closeAi(aiOpen, aiDrawerOpen, aiInitialPrompt, aiSelection, conversationRefresh)
                    } else {
                        conversationRefresh.intValue++
                    }
                }
            },
            onNewConversation = {
                aiConversationId.value = null
                aiInitialPrompt.value = null
                aiSessionNonce.intValue++
                aiDrawerOpen.value = false
            },
            onOpenFiles = {
                aiDrawerOpen.value = false
                aiOpen.value = false
                drawerOpen.value = true
                sidebarMode.value = SidebarMode.FILES
            },
            onOpenOutline = {
                aiDrawerOpen.value = false
                aiOpen.value = false
                drawerOpen.value = true
                sidebarMode.value = SidebarMode.OUTLINE
            },
            onOpenSettings = {
                settingsOpen.value = true
            },
            onClose = {
                aiDrawerOpen.value = false
            },
        )
    }
}
