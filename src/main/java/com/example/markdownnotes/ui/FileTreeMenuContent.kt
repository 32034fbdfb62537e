/*
 * Builds the five entries of the file tree's header dropdown and shares headerMenuState with
 * whatever shows the menu, so setting it false hides the menu. onNewNote, onNewFolder,
 * onImportImage and onExportFolder all receive an empty string here, while the per-row click
 * classes hand over a row's entry path instead. onImport takes no argument.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Items of the header dropdown menu; each closes the menu before running its action.
@Composable
internal fun ColumnScope.FileTreeMenuContent(
    onNewNote: (String) -> Unit,
    onNewFolder: (String) -> Unit,
    onImport: () -> Unit,
    onImportImage: (String) -> Unit,
    onExportFolder: (String) -> Unit,
    headerMenuState: MutableState<Boolean>
) {
    // Items appear top to bottom in call order, because each one is placed into the enclosing
    // column.
    DropdownMenuItem(
        text = { Text("New note") },
        onClick = {
            headerMenuState.value = false
            onNewNote("")
        }
    )
    DropdownMenuItem(
        text = { Text("New folder") },
        onClick = {
            headerMenuState.value = false
            onNewFolder("")
        }
    )
    DropdownMenuItem(
        text = { Text("Import") },
        onClick = {
            headerMenuState.value = false
            onImport()
        }
    )
    DropdownMenuItem(
        text = { Text("Import image") },
        onClick = {
            headerMenuState.value = false
            onImportImage("")
        }
    )
    DropdownMenuItem(
        text = { Text("Export folder") },
        onClick = {
            headerMenuState.value = false
            onExportFolder("")
        }
    )
}
