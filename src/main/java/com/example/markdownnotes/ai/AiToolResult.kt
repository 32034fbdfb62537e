package com.example.markdownnotes.ai

/** The text a tool hands back to the model, and whether the tool succeeded. */
data class AiToolResult(
    val text: String,
    val success: Boolean = true,
)
