/*
 * Purple seed colors: the 80 tones build DarkColorScheme and the 40 tones build LightColorScheme.
 */
package com.example.markdownnotes.ui.theme

import androidx.compose.ui.graphics.Color

// Dark 配色
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

// Light 配色
val Purple40 = Color(0xFF6750A4)
val PurpleGrey40 = Color(0xFF625B71)
val Pink40 = Color(0xFF7D5260)
