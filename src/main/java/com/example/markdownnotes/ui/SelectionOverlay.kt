/*
 * The box-selection layer laid over the editor and preview: a drag draws a rectangle in the
 * accent colour, and releasing hands that rectangle, in the overlay's coordinates, to
 * onSelectionDone.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs

@Composable
fun SelectionOverlay(accent: Color, modifier: Modifier = Modifier, onSelectionDone: (Rect) -> Unit) {
    var start by remember { mutableStateOf<Offset?>(null) }
    var end by remember { mutableStateOf<Offset?>(null) }
    Canvas(
        modifier = modifier.pointerInput(Unit) {
            detectDragGestures(
                onDragStart = { start = it; end = it },
                onDrag = { change, _ -> change.consume(); end = change.position },
                onDragEnd = {
                    val a = start
                    val b = end
                    start = null
                    end = null
                    if (a != null && b != null) {
                        onSelectionDone(Rect(minOf(a.x, b.x), minOf(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y)))
                    }
                },
                onDragCancel = { start = null; end = null },
            )
        },
    ) {
        val a = start ?: return@Canvas
        val b = end ?: return@Canvas
        val topLeft = Offset(minOf(a.x, b.x), minOf(a.y, b.y))
        val size = Size(abs(a.x - b.x), abs(a.y - b.y))
        drawRect(accent.copy(alpha = 0.15f), topLeft, size)
        drawRect(accent, topLeft, size, style = Stroke(width = 2f))
    }
}
