/*
 * The bottom bar shared by the three panes: 0 is the files (home) pane, 1 the to-do screen and 2
 * the sticky-note screen. The selected item is drawn as such; each item calls its pane's callback.
 */
package com.example.markdownnotes.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun MainBottomBar(
    selectedIndex: Int,
    onShowFiles: () -> Unit,
    onShowTodo: () -> Unit,
    onShowSticky: () -> Unit
) {
    NavigationBar {
        NavigationBarItem(
            selected = selectedIndex == 0,
            onClick = onShowFiles,
            icon = { Icon(Icons.AutoMirrored.Filled.List, contentDescription = null) },
            label = { Text(tr("文件")) }
        )
        NavigationBarItem(
            selected = selectedIndex == 1,
            onClick = onShowTodo,
            icon = { Icon(Icons.Filled.Notifications, contentDescription = null) },
            label = { Text(tr("待做")) }
        )
        NavigationBarItem(
            selected = selectedIndex == 2,
            onClick = onShowSticky,
            icon = { Icon(Icons.Filled.Edit, contentDescription = null) },
            label = { Text(tr("便签")) }
        )
    }
}
