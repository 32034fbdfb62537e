/*
 * File-private value bundle describing one confetti particle: start side, vertical start factor,
 * velocity, size, color, spin, shape and delay.
 */
package com.example.markdownnotes.ui

import androidx.compose.ui.graphics.Color

private data class ConfettiParticle(
    val fromLeft: Boolean,
    val startYFactor: Float,
    val vx: Float,
    val vy: Float,
    val size: Float,
    val color: Color,
    val rotationSpeed: Float,
    val round: Boolean,
    val delay: Float
)
