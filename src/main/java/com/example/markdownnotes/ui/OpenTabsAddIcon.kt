/*
 * Draws an add glyph for the open-tabs bar, sized 16dp when compact and 18dp otherwise, slightly
 * larger than the close icon.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun OpenTabsAddIcon(compact: Boolean) {
    // Accessibility services announce the content description set here.
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "打开文件栏",
        modifier = Modifier.size(if (compact) 16.dp else 18.dp)
    )
}
