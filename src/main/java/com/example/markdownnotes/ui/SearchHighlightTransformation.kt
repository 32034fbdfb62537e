/*
 * Shades each case-insensitive occurrence of a query without changing the text. It rebuilds the
 * string in order, appending gaps plain and wrapping each match in a background span.
 */
package com.example.markdownnotes.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle

private class SearchHighlightTransformation(
    private val query: String,
    private val color: Color
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // An empty query returns the input untouched, but a blank, non-empty query is still
        // searched.
        if (query.isEmpty()) return TransformedText(text, OffsetMapping.Identity)

        val source = text.text
        val transformed = buildAnnotatedString {
            var cursor = 0
            while (cursor < source.length) {
                // Resuming after each hit keeps matches non-overlapping.
                val index = source.indexOf(query, startIndex = cursor, ignoreCase = true)
                if (index < 0) {
                    append(source.substring(cursor))
                    break
                }
                if (index > cursor) append(source.substring(cursor, index))
                withStyle(SpanStyle(background = color)) {
                    append(source.substring(index, index + query.length))
                }
                cursor = index + query.length
            }
        }
        // Identity holds because gaps and matches together append every source character exactly
        // once, in order.
        return TransformedText(transformed, OffsetMapping.Identity)
    }
}
