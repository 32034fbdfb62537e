/*
 * Maps a chosen colour to its HighlightPalette index and stores it in the shared state.
 */
package com.example.markdownnotes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color

private class HighlightColorSelected(private val highlightIndex: MutableIntState) : (Color) -> Unit {
    override fun invoke(color: Color) {
        val colorIndex = HighlightPalette.indexOf(color)
        // Colours not in the palette give -1 and are ignored.
        if (colorIndex >= 0) highlightIndex.intValue = colorIndex
    }

}
