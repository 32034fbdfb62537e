/*
 * The parts FileTreePaneBoxContent draws with: one tree row, drawn by FileTreePane's TreeRowItem
 * with the row's click actions, and the labels and icons of its two toolbars.
 */
package com.example.markdownnotes.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.example.markdownnotes.R
import com.example.markdownnotes.data.FileEntry

/**
 * Takes the list and a position rather than a row, so index must be within rows. A row is selected
 * only when currentPath equals its entry path exactly, and expanded when that path is in
 * expandedFolders. Each action handed to TreeRowItem is built from one outer callback together
 * with this row.
 */
@Composable
internal fun FileTreeRowItem(
    rows: List<TreeRow>,
    index: Int,
    compact: Boolean,
    currentPath: String,
    expandedFolders: Set<String>,
    onToggleFolder: (String) -> Unit,
    onOpenNote: (String) -> Unit,
    onNewNote: (String) -> Unit,
    onNewFolder: (String) -> Unit,
    onImportImage: (String) -> Unit,
    onExportFolder: (String) -> Unit,
    onRenameEntry: (FileEntry) -> Unit,
    onDeleteEntry: (FileEntry) -> Unit,
) {
    val row = rows[index]
    TreeRowItem(
        row = row,
        compact = compact,
        selected = currentPath == row.entry.path,
        expanded = expandedFolders.contains(row.entry.path),
        onToggle = FileTreeToggleFolderClick(onToggleFolder, row),
        onOpen = FileTreeOpenNoteClick(onOpenNote, row),
        onNewNote = FileTreeNewNoteClick(onNewNote, row),
        onNewFolder = FileTreeNewFolderClick(onNewFolder, row),
        onImportImage = FileTreeImportImageClick(onImportImage, row),
        onExportFolder = FileTreeExportFolderClick(onExportFolder, row),
        onRename = FileTreeRenameClick(onRenameEntry, row),
        onDelete = FileTreeDeleteClick(onDeleteEntry, row)
    )
}

/**
 * The toolbar labels and icons follow; each icon's second argument is its content description,
 * read by accessibility services.
 */
@Composable
internal fun fileTreeOutlineButtonLabel() = Text(tr("目录"))

@Composable
internal fun fileTreeConversationsButtonLabel() = Text(tr("会话"))

@Composable
internal fun fileTreeSearchIcon() = Icon(Icons.Default.Search, tr("搜索"))

@Composable
internal fun fileTreeMenuIcon() = Icon(Icons.Default.MoreVert, tr("更多"))

@Composable
internal fun fileTreeCloseIcon() = Icon(Icons.Default.Close, tr("关闭"))

/**
 * Unlike the other icons this one comes from a drawable resource, and it takes no size modifier
 * here.
 */
@Composable
internal fun fileTreeLayoutIcon() = Icon(painterResource(R.drawable.ic_layout), tr("布局"))

@Composable
internal fun fileTreeSettingsIcon() = Icon(Icons.Default.Settings, tr("设置"))
