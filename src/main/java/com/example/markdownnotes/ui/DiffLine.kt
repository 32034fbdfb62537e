/*
 * File-private record pairing one line of text with an integer type code.
 */
package com.example.markdownnotes.ui

private data class DiffLine(
    val text: String,
    val type: Int
)
