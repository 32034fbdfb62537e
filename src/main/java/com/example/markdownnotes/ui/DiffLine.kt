/*
 * Pairs one line of text with an integer type code.
 */
package com.example.markdownnotes.ui

internal data class DiffLine(
    val text: String,
    val type: Int
)
