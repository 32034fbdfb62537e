/*
 * Wraps one page of notes with a flag saying whether more notes follow it.
 */
package com.example.markdownnotes.data

data class StickyPage(
    val notes: List<StickyNote>,
    val hasMore: Boolean
)
