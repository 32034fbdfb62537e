/*
 * Adds a case-insensitive name tiebreak to any comparator, such as folders-first, so siblings sort
 * predictably.
 */
package com.example.markdownnotes.data

import java.util.Locale

/** Comparator: falls back to name order, case-insensitive, when the primary order ties. */
internal class BuildChildrenNameOrder(
    private val primary: Comparator<FileEntry>
) : Comparator<FileEntry> {
    override fun compare(a: FileEntry, b: FileEntry): Int {
        val primaryOrder = primary.compare(a, b)
        if (primaryOrder != 0) return primaryOrder
        // Locale.ROOT keeps results independent of device language, so "Notes" and "notes" compare
        // equal.
        return compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
    }
}
