/*
 * Shows the file tree's pending TreeDialog: new note, new folder, rename or delete. Confirming
 * runs createNoteAction, createFolderAction, renameEntryAction or deleteEntryAction in the given
 * scope; confirming or dismissing clears the dialog holder.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.data.FileEntry
import com.example.markdownnotes.data.NoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Composes nothing while the holder is null. Each confirm first clears the holder, then starts its
 * action in scope, so the dialog closes without waiting for the file work.
 */
@Composable
internal fun TreeDialogHost(
    dialog: MutableState<TreeDialog?>,
    repository: NoteRepository,
    scope: CoroutineScope,
    tree: MutableState<FileEntry?>,
    currentPath: MutableState<String?>,
    openTabs: MutableState<List<String>>,
    searchRequest: MutableState<EditorSearchRequest?>,
    expandedFolders: MutableState<Set<String>>,
    drawerOpen: MutableState<Boolean>,
) {
    val current = dialog.value ?: return
    // Shared by every branch's dismiss and confirm.
    val close = { dialog.value = null }
    when (current) {
        is TreeDialog.NewNote -> NameDialog(
            title = if (current.folderPath.isBlank()) tr("新建笔记") else tr("在此新建笔记"),
            label = tr("文件名"),
            hint = tr("可写 xxx.md 或 xxx.html；不写后缀默认补 .md"),
            initial = "",
            confirm = tr("创建"),
            onDismiss = close
        ) { name ->
            close()
            scope.launch {
                // runCatching keeps a failed creation from propagating out of the coroutine, and
                // the tab step below is skipped in that case.
                runCatching {
                    createNoteAction(repository, current, name, tree, currentPath, searchRequest, expandedFolders, drawerOpen)
                    // Whatever path currentPath holds after createNoteAction is added to openTabs,
                    // and only if absent, so no tab is listed twice.
                    currentPath.value?.let { if (it !in openTabs.value) openTabs.value = openTabs.value + it }
                }
            }
        }
        is TreeDialog.NewFolder -> NameDialog(
            title = if (current.parentPath.isBlank()) tr("新建文件夹") else tr("在此新建文件夹"),
            label = tr("名称"),
            hint = null,
            initial = "",
            confirm = tr("创建"),
            onDismiss = close
        ) { name ->
            close()
            // Failures are caught here as well; nothing is added to the tabs for a folder.
            scope.launch { runCatching { createFolderAction(repository, current, name, tree, expandedFolders) } }
        }
        is TreeDialog.Rename -> NameDialog(
            title = tr("重命名"),
            label = tr("名称"),
            hint = if (current.entry.isFolder) null else tr(".md 后缀会自动保留"),
            initial = current.entry.displayName,
            confirm = tr("确定"),
            onDismiss = close
        ) { name ->
            close()
            // The entry's displayName seeds the field, and the trimmed new name goes to
            // renameEntryAction together with the tabs and the current path.
            scope.launch { renameEntryAction(repository, current, name, tree, currentPath, openTabs) }
        }
        is TreeDialog.Delete -> TreeDialogFrame(
            onDismissRequest = close,
            title = { Text(if (current.entry.isFolder) tr("删除") else tr("删除这篇笔记？")) },
            text = { Text(current.entry.path) },
            confirmButton = {
                TextButton(onClick = {
                    close()
                    scope.launch { deleteEntryAction(repository, current.entry, openTabs, currentPath, searchRequest, tree) }
                }) { Text(tr("删除")) }
            },
            dismissButton = { TextButton(onClick = close) { Text(tr("取消")) } }
        )
    }
}

@Composable
private fun NameDialog(
    title: String,
    label: String,
    hint: String?,
    initial: String,
    confirm: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Seeded once from initial for the life of the dialog.
    var name by remember { mutableStateOf(initial) }
    // Confirm hands on the trimmed name and is disabled while the name is blank, so "  a.md "
    // arrives as "a.md" and "   " cannot be confirmed.
    TreeDialogFrame(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                singleLine = true,
                label = { Text(label) },
                supportingText = hint?.let { { Text(it) } }
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("取消")) } }
    )
}

/** A dialog card drawn inside the app's own window over a dimmed scrim; tapping the scrim dismisses. */
@Composable
private fun TreeDialogFrame(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
) {
    // The scrim fills the window and dismisses on any tap that reaches it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(onClick = onDismissRequest),
        contentAlignment = Alignment.Center
    ) {
        // The surface's own clickable, with no indication, consumes taps on the card so they do
        // not fall through to the scrim and dismiss it.
        Surface(
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 360.dp)
                .clickable(remember { MutableInteractionSource() }, null) {},
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            shadowElevation = 12.dp
        ) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The title slot gets the headline style; the text slot keeps the surrounding
                // style.
                ProvideTextStyle(MaterialTheme.typography.headlineSmall) { title() }
                text()
                // The buttons sit at the end, dismiss to the left of confirm.
                Row(Modifier.align(Alignment.End)) {
                    dismissButton()
                    confirmButton()
                }
            }
        }
    }
}
