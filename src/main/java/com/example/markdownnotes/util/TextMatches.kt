/*
 * Finds a query in an editor's text and converts between character offsets and 0-based lines.
 */
package com.example.markdownnotes.util

/**
 * Inclusive ranges of each case-insensitive, non-overlapping occurrence of [query] in [text]; a
 * blank query finds none.
 */
fun findMatches(text: String, query: String): List<IntRange> {
    if (query.isBlank()) return emptyList()
    val matches = mutableListOf<IntRange>()
    var from = 0
    while (true) {
        val start = text.indexOf(query, from, ignoreCase = true)
        if (start < 0) break
        matches.add(start until start + query.length)
        from = start + query.length
    }
    return matches
}

/** The 0-based line that holds [offset]. */
fun lineNumberOf(text: String, offset: Int): Int {
    val end = offset.coerceIn(0, text.length)
    var line = 0
    for (i in 0 until end) if (text[i] == '\n') line++
    return line
}

/** The offset where 0-based [line] starts; past the last line, the text's end. */
fun lineStartOffset(text: String, line: Int): Int {
    var offset = 0
    repeat(line) {
        val next = text.indexOf('\n', offset)
        if (next < 0) return text.length
        offset = next + 1
    }
    return offset
}
