package com.example.markdownnotes.data

/** A single search match within a note file. */
data class SearchResult(
    val notePath: String,     // relative path from notesDir, e.g. "anki.md"
    val lineNumber: Int,      // 1-based line number
    val lineText: String,     // full line content (trimEnd)
    val matchStart: Int,      // character offset of match start within lineText
    val matchLength: Int      // length of the matched query string
) {
    /** Display name for the file (without extension). */
    val noteName: String get() = notePath.substringAfterLast('/').substringBeforeLast('.')
}
