/*
 * Builds a styled copy of editor text for a Compose text field. Successive regex passes add color
 * and weight spans to Markdown markers, inline code and links. A last pass shades every
 * case-insensitive match of the search query. No characters are added or removed.
 */
package com.example.markdownnotes.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal class MarkdownSyntaxTransformation(
    private val query: String?,
    private val highlightColor: Color,
    private val markerColor: Color,
    private val linkColor: Color,
    private val codeColor: Color,
) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val source = text.text
        if (source.isEmpty()) return TransformedText(text, OffsetMapping.Identity)

        // Starting from the plain string drops any spans on the incoming text, and every pass
        // below only layers styles onto these same characters.
        val builder = AnnotatedString.Builder(source)

        // Converts an inclusive IntRange to the builder's exclusive end and skips empty or
        // out-of-bounds ranges, such as the 1..0 group range of the empty link text in "[](x)".
        fun applyStyle(range: IntRange, style: SpanStyle) {
            if (range.first < 0 || range.last >= source.length || range.first > range.last) return
            builder.addStyle(style, range.first, range.last + 1)
        }

        // For "## Title" the two hashes get the marker color and bold, then the whole line is
        // bolded. A space or tab must follow the hashes, so "##" alone styles no next line.
        Regex("(?m)^(#{1,6})([ \\t]+.*)$").findAll(source).forEach { match ->
            val markerRange = match.range.first until match.range.first + match.groupValues[1].length
            applyStyle(
                markerRange,
                SpanStyle(color = markerColor, fontWeight = FontWeight.Bold)
            )
            applyStyle(
                match.range.first..match.range.last,
                SpanStyle(fontWeight = FontWeight.Bold)
            )
        }

        // Only the tokens themselves are styled, not the text between them. Each occurrence
        // counts, paired or not.
        listOf("**", "__", "~~").forEach { token ->
            Regex(Regex.escape(token)).findAll(source).forEach { match ->
                applyStyle(
                    match.range,
                    SpanStyle(color = markerColor, fontWeight = FontWeight.Bold)
                )
            }
        }

        // A code span cannot cross a line break, and its backticks are colored with the content.
        Regex("`[^`\\n]*`").findAll(source).forEach { match ->
            applyStyle(match.range, SpanStyle(color = codeColor))
        }

        // Indentation and trailing spaces are excluded. For "  12. item", group one has length 2,
        // so the marker covers offsets 2 through 4.
        Regex("(?m)^(\\s*)([-*+]|\\d+\\.)(\\s+)").findAll(source).forEach { match ->
            val markerStart = match.range.first + match.groupValues[1].length
            val markerEnd = markerStart + match.groupValues[2].length
            applyStyle(
                markerStart until markerEnd,
                SpanStyle(color = markerColor, fontWeight = FontWeight.Bold)
            )
        }

        Regex("(?m)^(\\s*>\\s?)").findAll(source).forEach { match ->
            applyStyle(match.range, SpanStyle(color = markerColor))
        }

        // Task boxes match anywhere in the text, not only after a list marker.
        Regex("\\[[ xX]\\]").findAll(source).forEach { match ->
            applyStyle(
                match.range,
                SpanStyle(color = markerColor, fontWeight = FontWeight.Bold)
            )
        }

        // Link text gets the link color; the surrounding brackets and the target get the marker color.
        Regex("""\[([^\]\n]*)\]\(([^)\n]*)\)""").findAll(source).forEach { match ->
            val textRange = match.groups[1]!!.range
            applyStyle(
                textRange,
                SpanStyle(color = linkColor)
            )
            applyStyle(match.range.first until textRange.first, SpanStyle(color = markerColor))
            applyStyle(
                textRange.last + 1..match.range.last,
                SpanStyle(color = markerColor)
            )
        }

        // Null or blank queries skip shading. Each search resumes after the previous hit, so
        // matches never overlap: in "aaa" the query "aa" shades only offsets 0 and 1.
        query?.takeIf { it.isNotBlank() }?.let { searchQuery ->
            var start = 0
            while (start < source.length) {
                val index = source.indexOf(searchQuery, start, ignoreCase = true)
                if (index < 0) break
                builder.addStyle(
                    SpanStyle(background = highlightColor),
                    index,
                    (index + searchQuery.length).coerceAtMost(source.length)
                )
                start = index + searchQuery.length
            }
        }

        // Identity mapping holds because the styled string has exactly the source characters.
        return TransformedText(builder.toAnnotatedString(), OffsetMapping.Identity)
    }
}
