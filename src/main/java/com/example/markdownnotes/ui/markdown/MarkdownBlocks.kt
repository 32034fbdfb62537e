/*
 * Turns markdown text into a flat list of MarkdownBlock values, each tagged with the zero-based
 * source line where it starts. parseMarkdown moves a single line index through the text, and each
 * branch of its when consumes one or more lines before appending one block. The order of those
 * checks decides which kind of block wins when a line fits several patterns. blockIndexForLine
 * maps a source line back to a block using those start lines, and the private helpers handle table
 * detection, cell splitting and list nesting.
 */
package com.example.markdownnotes.ui.markdown

/**
 * Group 1 captures the first word after the backticks as the language. Any later line that matches
 * this pattern closes the block, even one that names a language.
 */
private val FENCE = Regex("""^\s*```\s*([^`\s]*)[^`]*$""")
private val HEADING = Regex("""^(#{1,6})\s+(.*?)\s*$""")
private val DIVIDER = Regex("""^\s*(?:(?:-\s*){3,}|(?:\*\s*){3,}|(?:_\s*){3,})$""")
private val CHECK_ITEM = Regex("""^(\s*)[-*+]\s+\[([ xX])\](?:\s+(.*))?$""")
private val BULLET = Regex("""^(\s*)[-*+]\s+(.*)$""")
private val NUMBERED = Regex("""^(\s*)(\d+)[.)]\s+(.*)$""")
private val QUOTE = Regex("""^\s*>\s?(.*)$""")
private val IMAGE_LINE = Regex("""^\s*!\[([^\]]*)\]\(\s*([^)\s]+)(?:\s+"[^"]*")?\s*\)\s*$""")
/**
 * The lookahead requires at least one pipe, so a bare "---" line is never a separator. Rows such
 * as "| --- | :-: |" or "---|---" match.
 */
private val TABLE_SEPARATOR = Regex("""^(?=.*\|)\s*\|?(?:\s*:?-+:?\s*\|)*\s*:?-+:?\s*\|?\s*$""")

/**
 * Splits markdown source into a flat list of blocks, each remembering the source line it
 * starts on.
 */
fun parseMarkdown(source: String): List<MarkdownBlock> {
    // CRLF is replaced before lone CR, so each "\r\n" becomes one line break rather than two.
    val lines = source.replace("\r\n", "\n").replace('\r', '\n').split('\n')
    val blocks = mutableListOf<MarkdownBlock>()
    var index = 0
    while (index < lines.size) {
        val line = lines[index]
        val lineNumber = index
        // Order matters here: "- - -" also matches BULLET and "- [x] a" also matches BULLET, so
        // dividers and check items must be tested first.
        when {
            line.isBlank() -> index++

            FENCE.matches(line) -> {
                val language = FENCE.matchEntire(line)?.groupValues?.get(1) ?: ""
                val code = StringBuilder()
                index++
                while (index < lines.size && !FENCE.matches(lines[index])) {
                    // With no closing fence, the code block runs to the end of the text.
                    if (code.isNotEmpty()) code.append('\n')
                    code.append(lines[index])
                    index++
                }
                // Skip the closing fence if there is one.
                if (index < lines.size) index++
                blocks += MarkdownBlock.Code(language, code.toString(), lineNumber)
            }

            HEADING.matches(line) -> {
                val match = HEADING.matchEntire(line)!!
                // The level is the number of hashes, from 1 to 6; a line starting with seven
                // hashes matches no pattern and falls through to the paragraph branch.
                blocks += MarkdownBlock.Heading(match.groupValues[1].length, match.groupValues[2], lineNumber)
                index++
            }

            DIVIDER.matches(line) -> {
                blocks += MarkdownBlock.Divider(lineNumber)
                index++
            }

            IMAGE_LINE.matches(line) -> {
                val match = IMAGE_LINE.matchEntire(line)!!
                blocks += MarkdownBlock.Image(match.groupValues[1], match.groupValues[2], lineNumber)
                index++
            }

            isTableStart(lines, index) -> {
                val headers = splitTableRow(lines[index])
                // Skip the header and the separator row.
                index += 2
                val rows = mutableListOf<List<String>>()
                // Body rows continue while a line contains a pipe, and their cell counts are not
                // checked against the header.
                while (index < lines.size && isTableRow(lines[index])) {
                    rows += splitTableRow(lines[index])
                    index++
                }
                blocks += MarkdownBlock.Table(headers, rows, lineNumber)
            }

            CHECK_ITEM.matches(line) -> {
                val match = CHECK_ITEM.matchEntire(line)!!
                blocks += MarkdownBlock.CheckItem(
                    match.groupValues[2].equals("x", ignoreCase = true),
                    match.groupValues[3],
                    depthOf(match.groupValues[1]),
                    lineNumber,
                )
                index++
            }

            BULLET.matches(line) -> {
                val match = BULLET.matchEntire(line)!!
                blocks += MarkdownBlock.Bullet(match.groupValues[2], depthOf(match.groupValues[1]), lineNumber)
                index++
            }

            NUMBERED.matches(line) -> {
                val match = NUMBERED.matchEntire(line)!!
                blocks += MarkdownBlock.Numbered(
                    "${match.groupValues[2]}.",
                    match.groupValues[3],
                    depthOf(match.groupValues[1]),
                    lineNumber,
                )
                index++
            }

            QUOTE.matches(line) -> {
                val quote = StringBuilder()
                while (index < lines.size) {
                    // Consecutive quote lines merge into one block, and at most one space after
                    // each ">" is dropped.
                    val match = QUOTE.matchEntire(lines[index]) ?: break
                    if (quote.isNotEmpty()) quote.append('\n')
                    quote.append(match.groupValues[1])
                    index++
                }
                blocks += MarkdownBlock.Quote(quote.toString(), lineNumber)
            }

            else -> {
                // A paragraph runs until a blank line or the start of another block.
                val paragraph = StringBuilder()
                while (index < lines.size) {
                    val current = lines[index]
                    // The first line is always taken because both block checks require a non-empty
                    // paragraph. A later table start also ends the paragraph because startsBlock
                    // does not detect tables.
                    if (current.isBlank() ||
                        paragraph.isNotEmpty() && startsBlock(current) ||
                        paragraph.isNotEmpty() && isTableStart(lines, index)
                    ) {
                        break
                    }
                    if (paragraph.isNotEmpty()) paragraph.append('\n')
                    // Each line is trimmed, so any indentation inside a paragraph is lost.
                    paragraph.append(current.trim())
                    index++
                }
                blocks += MarkdownBlock.Paragraph(paragraph.toString(), lineNumber)
            }
        }
    }
    return blocks
}

/**
 * Index of the last block starting at or before [line], or 0 when there is none.
 */
fun blockIndexForLine(blocks: List<MarkdownBlock>, line: Int): Int {
    if (blocks.isEmpty()) return 0
    val index = blocks.indexOfLast { it.startLine <= line }
    return if (index >= 0) index else 0
}

private fun startsBlock(line: String): Boolean =
    FENCE.matches(line) || HEADING.matches(line) ||
        DIVIDER.matches(line) || IMAGE_LINE.matches(line) ||
        CHECK_ITEM.matches(line) || BULLET.matches(line) ||
        NUMBERED.matches(line) || QUOTE.matches(line)

// Two spaces of indentation per nesting level, capped at four levels.
private fun depthOf(indent: String): Int = (indent.length / 2).coerceAtMost(4)

private fun isTableStart(lines: List<String>, index: Int): Boolean {
    // A header on the last line can't be a table, because no separator line follows it.
    if (index + 1 >= lines.size) return false
    val header = lines[index]
    if (!header.contains('|') || header.isBlank()) return false
    if (!TABLE_SEPARATOR.matches(lines[index + 1])) return false
    val columns = splitTableRow(header).size
    val separatorColumns = splitTableRow(lines[index + 1]).size
    // For example, "a | b" followed by "---|---" gives 2 columns on both lines, so a table starts.
    return columns >= 1 && columns == separatorColumns
}

private fun isTableRow(line: String): Boolean = line.contains('|') && !line.isBlank()

private fun splitTableRow(line: String): List<String> {
    var text = line.trim()
    if (text.startsWith("|")) text = text.removePrefix("|")
    if (text.endsWith("|")) text = text.removeSuffix("|")
    // Escaped "\|" is swapped for a NUL character around the split, so "a \| b | c" yields the
    // cells "a | b" and "c". Only one outer pipe is removed from each end.
    return text.replace("\\|", "\u0000")
        .split('|')
        .map { it.trim().replace('\u0000', '|') }
}
