package com.example.markdownnotes.ai

/** Lightweight conversation entry with a short preview. */
data class AiConversationSummary(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val preview: String = "",
)
