package com.example.markdownnotes.ai

/** One tool call requested by the model; [arguments] is the raw JSON object text. */
data class AiToolCall(
    val id: String,
    val name: String,
    val arguments: String,
)
