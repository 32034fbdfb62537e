/*
 * Pairs a search query string with a line number.
 */
package com.example.markdownnotes.ui

internal data class EditorSearchRequest(
    val query: String,
    val line: Int
)
