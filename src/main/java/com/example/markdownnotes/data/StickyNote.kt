/*
 * Holds one sticky note's fields, plus the shared patterns and date formatter that the repository
 * uses to recognise day files, note markers and time headings.
 */
package com.example.markdownnotes.data

import java.text.SimpleDateFormat
import java.util.Locale

data class StickyNote(
    val id: String,
    val date: String,
    val time: String,
    val content: String
)

internal val DATE_FILE = Regex("""^(\d{4}-\d{2}-\d{2})\.md$""")
internal val MARKER = Regex("""^<!--\s*sticky:([^\s>]+)\s*-->$""")
internal val TIME_HEADING = Regex("""^##\s+(\d{1,2}:\d{2})\s*$""")
internal val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US)
