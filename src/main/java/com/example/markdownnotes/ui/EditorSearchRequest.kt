/*
 * File-private pairing of a search query string with a line number.
 */
package com.example.markdownnotes.ui

private data class EditorSearchRequest(
    val query: String,
    val line: Int
)
