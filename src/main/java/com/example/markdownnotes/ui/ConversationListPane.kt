/*
 * The list of saved AI conversations, newest first, as the drawer and the AI view's own drawer
 * show it. A row opens its conversation; its delete asks first. The header starts a new one,
 * switches to the file tree or the outline, opens settings and closes the list.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.ai.AiConversationSummary

/**
 * Shows the saved conversations as a header row above either an empty-state hint or a scrolling
 * list keyed by conversation id. The header buttons and the row taps only call the callbacks they
 * are given; the pane keeps no copy of the list and renders it in the order it receives. Deleting
 * takes two steps: a row's delete icon only records that row's id in local state, and the
 * confirmation dialog shown for that id is what finally calls onDeleteConversation.
 */
@Composable
internal fun ConversationListPane(
    conversations: List<AiConversationSummary>,
    onOpenConversation: (String) -> Unit,
    onDeleteConversation: (String) -> Unit,
    onNewConversation: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenOutline: () -> Unit,
    onOpenSettings: () -> Unit,
    onClose: () -> Unit,
) {
    // Id of the conversation awaiting confirmation; null means no dialog is shown. It is
    // remembered, so it survives recomposition while the pane stays shown.
    var deleting by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title's weight takes the free width, pushing the buttons to the row's end.
            Text(tr("会话列表"), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = onOpenFiles) { Text(tr("文件")) }
            TextButton(onClick = onOpenOutline) { Text(tr("目录")) }
            IconButton(onClick = onNewConversation) { Icon(Icons.Default.Add, tr("新建")) }
            IconButton(onClick = onOpenSettings) { Icon(Icons.Default.Settings, tr("设置")) }
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, tr("关闭")) }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // With no conversations the hint replaces the list entirely, so the list is never built
        // empty.
        if (conversations.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(tr("还没有对话"), style = MaterialTheme.typography.bodyMedium)
                Text(tr("点右上角 + 开始一个新对话"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // Weight gives the list all height left under the header and divider, so it scrolls
            // instead of pushing past the pane.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Keys keep each row's identity when the list changes; ids must be unique, since a
                // lazy list rejects duplicate keys.
                items(conversations, key = { it.id }) { item ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onOpenConversation(item.id) }.padding(start = 16.dp, top = 6.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(item.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Blank previews are skipped, leaving a title-only row.
                            if (item.preview.isNotBlank()) {
                                Text(
                                    item.preview,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                        // Only stores the id; nothing is deleted until the dialog is confirmed.
                        IconButton(onClick = { deleting = item.id }) { Icon(Icons.Default.Delete, tr("删除")) }
                    }
                }
            }
        }
    }
    // Placed outside the column so it overlays the pane; confirm clears the id before deleting,
    // while dismissing or cancelling just clears it.
    deleting?.let { id ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(tr("删除这个会话？")) },
            confirmButton = { TextButton(onClick = { deleting = null; onDeleteConversation(id) }) { Text(tr("删除")) } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(tr("取消")) } }
        )
    }
}
