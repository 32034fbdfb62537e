/*
 * The app's text styles: Material 3's defaults.
 */
package com.example.markdownnotes.ui.theme

import androidx.compose.material3.Typography

val Typography = Typography()
