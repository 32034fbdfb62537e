/*
 * Immutable record tying a text excerpt to a note path, line range and source label.
 */
package com.example.markdownnotes.ui

data class AiSelection(
    val notePath: String,
    val startLine: Int,
    val endLine: Int,
    val text: String,
    val source: String
)
