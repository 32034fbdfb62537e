/*
 * Holds a table's header cells, row cells and start and end lines.
 */
package com.example.markdownnotes.ui

data class MarkdownTableData(
    val startLine: Int,
    val endLine: Int,
    val headers: List<String>,
    val rows: List<List<String>>,
)
