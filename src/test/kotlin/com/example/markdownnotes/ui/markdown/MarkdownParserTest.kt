/*
 * Checks parseMarkdown and blockIndexForLine together. One note that holds every block kind must
 * parse to an exact block list, and each block carries its zero-based start line. Source lines
 * must then map back to indices in that list. A second test shows that text which only resembles
 * block syntax stays paragraph text, and that a fence with no closing line takes the rest of the
 * input.
 */
package com.example.markdownnotes.ui.markdown

import com.example.markdownnotes.ui.markdown.MarkdownBlock.Bullet
import com.example.markdownnotes.ui.markdown.MarkdownBlock.CheckItem
import com.example.markdownnotes.ui.markdown.MarkdownBlock.Code
import com.example.markdownnotes.ui.markdown.MarkdownBlock.Divider
import com.example.markdownnotes.ui.markdown.MarkdownBlock.Heading
import com.example.markdownnotes.ui.markdown.MarkdownBlock.Image
import com.example.markdownnotes.ui.markdown.MarkdownBlock.Numbered
import com.example.markdownnotes.ui.markdown.MarkdownBlock.Paragraph
import com.example.markdownnotes.ui.markdown.MarkdownBlock.Quote
import com.example.markdownnotes.ui.markdown.MarkdownBlock.Table
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownParserTest {

    /**
     * After trimIndent the note's lines count from 0: the heading is 0, the blank line is 11, the
     * fence opens at 12, the table header is 16 and the last divider is 23.
     */
    private val note = """
        # Title
        Para line one
        line two
        > q1
        >q2
        - a
          - b
        1. one
          2) two
        - [ ] open
            * [X] done

        ```Kotlin
        val x = "a|b"

        ```
        | L | C | R |
        |:--|:-:|--:|
        | a \| b | `c` | d |
        ![pic](images/p.png)
        ***
        text
        ---
        ___
    """.trimIndent()

    @Test
    fun parsesEveryBlockKindWithItsStartLine() {
        val blocks = parseMarkdown(note)
        // Nesting counts two spaces per level, so "  - b" is level 1 and four spaces is level 2.
        // "2)" comes back as "2.", and an upper-case X counts as checked. ">q2" without a space
        // still joins the quote. The blank line before the closing fence stays as a trailing
        // newline, and "\|" becomes a literal pipe inside a cell.
        assertEquals(
            listOf(
                Heading(1, "Title", 0),
                Paragraph("Para line one\nline two", 1),
                Quote("q1\nq2", 3),
                Bullet("a", 0, 5),
                Bullet("b", 1, 6),
                Numbered("1.", "one", 0, 7),
                Numbered("2.", "two", 1, 8),
                CheckItem(false, "open", 0, 9),
                CheckItem(true, "done", 2, 10),
                Code("Kotlin", "val x = \"a|b\"\n", 12),
                Table(listOf("L", "C", "R"), listOf(listOf("a | b", "`c`", "d")), 16),
                Image("pic", "images/p.png", 19),
                Divider(20),
                Paragraph("text", 21),
                Divider(22),
                Divider(23),
            ),
            blocks,
        )
        // A line inside a block maps to that block; a line before the first block maps to 0.
        assertEquals(1, blockIndexForLine(blocks, 2))
        assertEquals(9, blockIndexForLine(blocks, 14))
        assertEquals(10, blockIndexForLine(blocks, 18))
        assertEquals(0, blockIndexForLine(blocks, -1))
        assertEquals(0, blockIndexForLine(emptyList(), 5))
    }

    @Test
    fun nearMissesStayParagraphsAndAnOpenFenceRunsToTheEnd() {
        // No space after '#', a separator with another column count, an image with text beside it.
        assertEquals(
            listOf(Paragraph("#tag", 0), Paragraph("a | b\n|---|\nsee ![x](y.png) here", 2)),
            parseMarkdown("#tag\n\na | b\n|---|\nsee ![x](y.png) here"),
        )
        // The info string is empty, and the blank line stays inside the body, with no newline
        // added after "two".
        assertEquals(listOf(Code("", "one\n\ntwo", 0)), parseMarkdown("```\none\n\ntwo"))
    }
}
