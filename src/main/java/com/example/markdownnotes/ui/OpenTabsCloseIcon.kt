/*
 * Draws the close glyph for an open-tabs entry, shrinking from 12dp to 10dp in compact mode.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun OpenTabsCloseIcon(compact: Boolean) {
    // The content description gives screen readers a label for this icon.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭标签",
        modifier = Modifier.size(if (compact) 10.dp else 12.dp)
    )
}
