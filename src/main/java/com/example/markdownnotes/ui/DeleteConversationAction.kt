/*
 * Deletes one stored AI conversation by its id and reloads the summary list from the store. If the
 * deleted conversation was the active one, it closes the AI pane and clears the active id. The id
 * is fixed when the action is built, so each instance deletes exactly one conversation.
 */
package com.example.markdownnotes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.example.markdownnotes.ai.AiConversationSummary
import com.example.markdownnotes.ai.ConversationStore

internal class DeleteConversationAction(
    private val store: ConversationStore,
    private val id: String,
    private val conversationsState: MutableState<List<AiConversationSummary>>,
    private val aiConversationIdState: MutableState<String?>,
    private val aiOpenState: MutableState<Boolean>,
) {
    private var conversations by conversationsState
    private var aiConversationId by aiConversationIdState
    private var aiOpen by aiOpenState

    suspend fun execute() {
        store.delete(id)
        store.listInto { conversations = it }
        // Deleting any other conversation leaves the open pane and its selection unchanged.
        if (aiConversationId == id) {
            aiOpen = false
            aiConversationId = null
        }
    }
}
