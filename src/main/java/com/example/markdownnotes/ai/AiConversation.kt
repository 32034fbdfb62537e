package com.example.markdownnotes.ai

/** A conversation with its full message history. */
data class AiConversation(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val messages: List<AiMessage>,
)
