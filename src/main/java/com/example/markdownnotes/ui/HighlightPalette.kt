/*
 * Public list of five fixed, fully opaque colors, each addressed by its index.
 */
package com.example.markdownnotes.ui

import androidx.compose.ui.graphics.Color

val HighlightPalette = listOf(
    Color(0xFFFFF176), // 黄 yellow
    Color(0xFFA5D6A7), // 绿 green
    Color(0xFF90CAF9), // 蓝 blue
    Color(0xFFF48FB1), // 粉 pink
    Color(0xFFCE93D8)  // 紫 purple
)
