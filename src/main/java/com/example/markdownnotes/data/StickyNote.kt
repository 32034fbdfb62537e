/*
 * Holds one sticky note's identifier, date and time strings, and content.
 */
package com.example.markdownnotes.data

data class StickyNote(
    val id: String,
    val date: String,
    val time: String,
    val content: String
)
