/*
 * Sealed, so a when over SearchRow can cover Header and Hit with no else branch.
 */
package com.example.markdownnotes.ui

import com.example.markdownnotes.data.SearchResult

/**
 * One row in the search results list – either a note-group header or a hit inside that group.
 */
sealed interface SearchRow {
    /**
     * Equality depends only on notePath, so two headers for the same path are equal.
     */
    data class Header(val notePath: String) : SearchRow
    data class Hit(val result: SearchResult) : SearchRow
}
