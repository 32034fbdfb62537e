package com.example.markdownnotes.ai

/**
 * A question put to the user, with optional answer [options]. [allowInput]
 * permits a free-text answer and defaults to true when there are no options.
 */
data class AiAskRequest(
    val question: String,
    val options: List<String> = emptyList(),
    val allowInput: Boolean = options.isEmpty(),
)
