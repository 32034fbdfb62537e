/*
 * Shows notes and folders as a flat, indented list built from a FileEntry tree, with a header of
 * actions above it and a menu on each row. The caller supplies the tree and the set of expanded
 * folder paths. FileTreePane flattens them through buildRows and hands each row to TreeRowItem,
 * which reports clicks back through callbacks that take the entry's path or the entry itself.
 * Nothing here changes files or expansion: even a folder toggle only calls out, and the list
 * changes only when the caller passes a new root or expandedFolders. The only local state is
 * whether each dropdown menu is open.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.R
import com.example.markdownnotes.data.FileEntry

/**
 * A null root and a root with no children both give an empty row list and so show the EmptyTree
 * placeholder. Header buttons pass null to onNewNote and onNewFolder, while row menus pass that
 * row's path.
 */
@Composable
fun FileTreePane(
    root: FileEntry?,
    currentPath: String?,
    expandedFolders: Set<String>,
    onToggleFolder: (String) -> Unit,
    onOpenNote: (String) -> Unit,
    onNewNote: (String?) -> Unit,
    onNewFolder: (String?) -> Unit,
    onRenameEntry: (FileEntry) -> Unit,
    onDeleteEntry: (FileEntry) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenLayout: () -> Unit,
    onImport: () -> Unit,
    onImportImage: (String) -> Unit,
    onExportFolder: (String) -> Unit,
    onOpenConversations: () -> Unit,
    onOpenOutline: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Every header menu item sets this back to false before calling its callback, so the menu is
    // closed by the time the action runs.
    var headerMenu by remember { mutableStateOf(false) }
    // The keys are compared by equality, so the tree is flattened again only when the root or the
    // expanded set changes. A new set with the same paths reuses the cached rows.
    val rows = remember(root, expandedFolders) {
        if (root == null) emptyList() else buildRows(root, expandedFolders)
    }

    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Widths under 360dp switch the header and every row to the compact layout. For
            // example, a 320dp pane gets smaller rows, no folder or note icons, and an extra close
            // button.
            val compact = maxWidth < 360.dp
            Column(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(painterResource(R.drawable.ic_note), null, tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(8.dp))
                    // The weighted title takes whatever width the icon buttons leave, which keeps
                    // the buttons at the right edge. The title is cut with an ellipsis when space
                    // runs short.
                    Text(
                        tr("文件"),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = onOpenConversations, modifier = Modifier.size(34.dp)) {
                        Icon(painterResource(R.drawable.ic_ai), tr("对话"), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    IconButton(onClick = { onNewNote(null) }, modifier = Modifier.size(34.dp)) {
                        Icon(painterResource(R.drawable.ic_add), tr("新建笔记"), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    IconButton(onClick = { onNewFolder(null) }, modifier = Modifier.size(34.dp)) {
                        Icon(painterResource(R.drawable.ic_folder), tr("新建文件夹"), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    IconButton(onClick = onOpenSearch, modifier = Modifier.size(34.dp)) {
                        Icon(Icons.Default.Search, tr("搜索"), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The Box gives the dropdown an anchor, so the menu opens next to the overflow
                    // button and not at the corner of the row.
                    Box {
                        IconButton(onClick = { headerMenu = true }, modifier = Modifier.size(34.dp)) {
                            Icon(Icons.Default.MoreVert, tr("更多"), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        DropdownMenu(headerMenu, { headerMenu = false }) {
                            DropdownMenuItem(text = { Text(tr("导入 .md 文件")) }, onClick = { headerMenu = false; onImport() })
                            DropdownMenuItem(text = { Text(tr("导入图片")) }, onClick = { headerMenu = false; onImportImage("") })
                            DropdownMenuItem(text = { Text(tr("导出当前库 (.zip)")) }, onClick = { headerMenu = false; onExportFolder("") })
                            DropdownMenuItem(text = { Text(tr("界面")) }, onClick = { headerMenu = false; onOpenLayout() })
                            DropdownMenuItem(text = { Text(tr("设置")) }, onClick = { headerMenu = false; onOpenSettings() })
                        }
                    }
                    IconButton(onClick = onOpenOutline, modifier = Modifier.size(34.dp)) {
                        Icon(painterResource(R.drawable.ic_outline), tr("大纲"), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The close button is shown only in the compact layout.
                    if (compact) {
                        IconButton(onClick = onClose, modifier = Modifier.size(34.dp)) {
                            Icon(Icons.Default.Close, tr("关闭"), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f))

                // The weight gives the list all the height left below the header and the divider.
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    if (rows.isEmpty()) {
                        // fillParentMaxHeight makes the single placeholder item as tall as the
                        // viewport, so its column can centre its content vertically.
                        item { EmptyTree(Modifier.fillParentMaxHeight(), onCreateNote = { onNewNote(null) }) }
                    } else {
                        // Rows are keyed by path, so each row's remembered menu state stays with
                        // its entry when rows shift as folders expand or collapse. Paths must be
                        // unique among visible rows, because LazyColumn throws on duplicate keys.
                        items(rows, key = { it.entry.path }) { row: TreeRow ->
                            TreeRowItem(
                                row = row,
                                compact = compact,
                                selected = currentPath == row.entry.path,
                                expanded = expandedFolders.contains(row.entry.path),
                                onToggle = { onToggleFolder(row.entry.path) },
                                onOpen = { onOpenNote(row.entry.path) },
                                onNewNote = { onNewNote(row.entry.path) },
                                onNewFolder = { onNewFolder(row.entry.path) },
                                onImportImage = { onImportImage(row.entry.path) },
                                onExportFolder = { onExportFolder(row.entry.path) },
                                onRename = { onRenameEntry(row.entry) },
                                onDelete = { onDeleteEntry(row.entry) }
                            )
                        }
                    }
                }
            }
        }
    }
}

// Flattens the tree into rows, descending only into expanded folders.
private fun buildRows(
    entry: FileEntry,
    expanded: Set<String>,
    depth: Int = 0,
    out: MutableList<TreeRow> = ArrayList()
): List<TreeRow> {
    // The walk is depth-first and pre-order, in the order given by entry.children, and all
    // recursive calls add to the same list. For example, if A is an expanded folder holding x, and
    // B is a note, the rows are A at depth 0, x at depth 1, then B at depth 0. A collapsed folder
    // still gets its own row, but none of its children do. The root itself never gets a row.
    for (child in entry.children) {
        out.add(TreeRow(child, depth))
        if (child.isFolder && expanded.contains(child.path)) {
            buildRows(child, expanded, depth + 1, out)
        }
    }
    return out
}

@Composable
internal fun TreeRowItem(
    row: TreeRow,
    compact: Boolean,
    selected: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    onNewNote: () -> Unit,
    onNewFolder: () -> Unit,
    onImportImage: () -> Unit,
    onExportFolder: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit
) {
    val entry = row.entry
    // Each row keeps its own menu flag. Because items are keyed by path, the flag follows the
    // entry, not the position in the list.
    var menu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = if (compact) 4.dp else 8.dp, vertical = 1.dp)
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f) else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable { if (entry.isFolder) onToggle() else onOpen() }
            .height(if (compact) 36.dp else 40.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The indent grows with depth. For example, at depth 2 it is 2*8+2 = 18dp in compact mode
        // and 2*14+10 = 38dp otherwise.
        Spacer(Modifier.width(if (compact) (row.depth * 8 + 2).dp else (row.depth * 14 + 10).dp))
        if (entry.isFolder) {
            // One chevron image serves both states: it is rotated 90 degrees when the folder is
            // expanded.
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = if (expanded) "收起" else "展开",
                modifier = Modifier.size(if (compact) 14.dp else 18.dp).rotate(if (expanded) 90f else 0f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (compact) {
                Spacer(Modifier.width(4.dp))
            } else {
                Spacer(Modifier.width(2.dp))
                Icon(painterResource(R.drawable.ic_folder), null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            }
        } else {
            // A note has no chevron, so this gap stands in for one. In compact mode the 14dp
            // chevron plus the 4dp spacer equals this 18dp gap, so names line up. In normal mode a
            // folder's leading items take 18+2+20 = 40dp and a note's take 20+18 = 38dp.
            Spacer(Modifier.width(if (compact) 18.dp else 20.dp))
            if (!compact) {
                Icon(painterResource(R.drawable.ic_note), null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.width(if (compact) 4.dp else 8.dp))
        // The weighted name fills the space between the icons and the menu button, and long names
        // end in an ellipsis instead of wrapping.
        Text(
            entry.displayName,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium
        )
        Box {
            IconButton(onClick = { menu = true }, modifier = Modifier.size(if (compact) 24.dp else 32.dp)) {
                Icon(Icons.Default.MoreVert, "更多", modifier = Modifier.size(if (compact) 14.dp else 18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            DropdownMenu(menu, { menu = false }) {
                // Creating a note or subfolder, copying images and exporting appear only for
                // folders. Rename and delete follow for every entry, and each item closes the menu
                // before its callback runs.
                if (entry.isFolder) {
                    DropdownMenuItem(text = { Text(tr("在文件夹内新建笔记")) }, onClick = { menu = false; onNewNote() })
                    DropdownMenuItem(text = { Text(tr("新建子文件夹")) }, onClick = { menu = false; onNewFolder() })
                    DropdownMenuItem(text = { Text(tr("复制 Markdown 图片到此文件夹")) }, onClick = { menu = false; onImportImage() })
                    DropdownMenuItem(text = { Text(tr("导出文件夹及子级 Markdown")) }, onClick = { menu = false; onExportFolder() })
                }
                DropdownMenuItem(text = { Text(tr("重命名")) }, onClick = { menu = false; onRename() })
                DropdownMenuItem(text = { Text(tr("删除")) }, onClick = { menu = false; onDelete() })
            }
        }
    }
}

@Composable
internal fun EmptyTree(
    modifier: Modifier,
    onCreateNote: () -> Unit
) {
    // The caller's modifier sets the height and the padding is added inside it. The content is
    // centred both ways within the column.
    Column(
        modifier = modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(tr("还没有笔记"), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(tr("新建一篇，或先创建一个文件夹"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        // This button calls the same callback the caller passes in, which in FileTreePane creates
        // a note with a null path, just as the header's new-note button does.
        TextButton(onClick = onCreateNote) { Text(tr("新建笔记")) }
    }
}
