/*
 * Models a parsed markdown document as a closed set of block kinds, each an immutable data class
 * whose text fields sit beside a startLine shared through the interface; because the set is
 * sealed, a when over MarkdownBlock can cover every kind without an else branch.
 */
package com.example.markdownnotes.ui.markdown

sealed interface MarkdownBlock {
    /**
     * Every variant overrides this, so code holding any block can read it without a cast.
     */
    val startLine: Int

    data class Heading(val level: Int, val text: String, override val startLine: Int) : MarkdownBlock

    data class Paragraph(val text: String, override val startLine: Int) : MarkdownBlock

    data class Bullet(
        val text: String,
        val depth: Int,
        override val startLine: Int,
    ) : MarkdownBlock

    data class Numbered(
        val marker: String,
        val text: String,
        val depth: Int,
        override val startLine: Int,
    ) : MarkdownBlock

    data class CheckItem(
        val checked: Boolean,
        val text: String,
        val depth: Int,
        override val startLine: Int,
    ) : MarkdownBlock

    data class Quote(val text: String, override val startLine: Int) : MarkdownBlock

    data class Code(
        val language: String,
        val code: String,
        override val startLine: Int,
    ) : MarkdownBlock

    /**
     * Nothing here ties each row's length to the header count.
     */
    data class Table(
        val headers: List<String>,
        val rows: List<List<String>>,
        override val startLine: Int,
    ) : MarkdownBlock

    data class Image(
        val alt: String,
        val source: String,
        override val startLine: Int,
    ) : MarkdownBlock

    data class Divider(override val startLine: Int) : MarkdownBlock
}
