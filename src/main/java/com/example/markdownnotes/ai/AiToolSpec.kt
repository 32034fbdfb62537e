package com.example.markdownnotes.ai

import org.json.JSONObject

/** A tool offered to the model, with its JSON Schema [parameters]; [mutating] tools change data. */
data class AiToolSpec(
    val name: String,
    val description: String,
    val parameters: JSONObject,
    val mutating: Boolean = false,
)
