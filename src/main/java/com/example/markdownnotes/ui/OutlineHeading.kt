/*
 * Holds a heading level, its text and a line number as one value.
 */
package com.example.markdownnotes.ui

data class OutlineHeading(
    val level: Int,
    val text: String,
    val line: Int,
)
