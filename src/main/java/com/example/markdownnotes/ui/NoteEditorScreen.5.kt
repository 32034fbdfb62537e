/*
 * Draws a vertical drag handle that resizes a two-pane split by reporting a width fraction from 0
 * to 1. The caller owns both the fraction and the dragging flag and must pass back what
 * onFractionChange and onDraggingChange report. During a gesture the handle keeps its own running
 * fraction, so drag deltas add up without waiting for recomposition. On release, values near
 * either edge snap to 0 or 1.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

@Composable
private fun SplitHandle(
    fraction: Float,
    availableWidthPx: Float,
    dragging: Boolean,
    onDraggingChange: (Boolean) -> Unit,
    onFractionChange: (Float) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Lets the long-lived pointer coroutine read the newest fraction at drag start without
    // restarting whenever the fraction changes.
    val currentFraction = rememberUpdatedState(fraction)
    // Running fraction for one gesture, reseeded from the caller's value at each drag start.
    var dragFraction by remember { mutableStateOf(fraction) }

    // pointerInput is keyed on availableWidthPx, so the detector restarts and divides by the new
    // width when the width changes.
    Box(
        modifier = Modifier
            .width(16.dp)
            .fillMaxHeight()
            .pointerInput(availableWidthPx) {
                // A cancelled drag only clears the dragging flag and does no snapping, so the last
                // reported fraction stands.
                detectDragGestures(
                    onDragStart = {
                        dragFraction = currentFraction.value
                        onDraggingChange(true)
                    },
                    onDragEnd = {
                        onDraggingChange(false)
                        // Snap to fully collapsed or fully expanded near the edges
                        val settled = dragFraction
                        when {
                            // Example: releasing at 0.05 reports 0, and 0.08 itself also snaps.
                            settled <= 0.08f -> onFractionChange(0f)
                            settled >= 0.92f -> onFractionChange(1f)
                            else -> onFractionChange(settled)
                        }
                    },
                    onDragCancel = { onDraggingChange(false) },
                    onDrag = { change, drag ->
                        change.consume()
                        if (availableWidthPx > 0f) {
                            // Example: a 50 px drag to the right on a 1000 px width adds 0.05.
                            // Clamping keeps the result in 0..1, and the zero-width check avoids
                            // dividing by zero.
                            dragFraction = (dragFraction + drag.x / availableWidthPx).coerceIn(0f, 1f)
                            onFractionChange(dragFraction)
                        }
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .width(if (dragging) 2.dp else 1.dp)
                .fillMaxHeight()
                .padding(vertical = 10.dp)
                .background(if (dragging) colors.primary.copy(alpha = 0.6f) else colors.outlineVariant.copy(alpha = 0.6f)),
        )
        // The grip sits over the line's centre because of the outer Box's centre alignment.
        Column(
            modifier = Modifier
                .background(colors.surface, RoundedCornerShape(6.dp))
                .padding(horizontal = 3.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            repeat(3) {
                Box(
                    modifier = Modifier
                        .size(3.dp)
                        .background(
                            if (dragging) colors.primary else colors.onSurfaceVariant.copy(alpha = 0.7f),
                            CircleShape,
                        ),
                )
            }
        }
    }
}
