/*
 * Draws the file-tree side pane in three stacked parts: a header toolbar, a body, and a footer
 * toolbar. The class takes all its state and callbacks as constructor values and implements the
 * composable BoxWithConstraints content lambda type, so an instance can be passed directly as that
 * content. invoke reads the scope's maximum width once, and that one compact flag sets title
 * visibility, padding and button sizes in both toolbars. The body shows a loading label, an
 * empty-tree prompt or the lazy row list, depending on root and rows. Row and menu actions are
 * passed on unchanged to FileTreeRowItem and FileTreeMenuContent.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.markdownnotes.data.FileEntry

/**
 * Holds no state of its own. headerMenu is a MutableState owned by the caller, so the open or
 * closed state of the overflow menu survives each new instance built on recomposition.
 */
internal class FileTreePaneBoxContent(
    private val root: FileEntry?,
    private val rows: List<TreeRow>,
    private val onNewNote: (String) -> Unit,
    private val currentPath: String,
    private val expandedFolders: Set<String>,
    private val onToggleFolder: (String) -> Unit,
    private val onOpenNote: (String) -> Unit,
    private val onNewFolder: (String) -> Unit,
    private val onImportImage: (String) -> Unit,
    private val onExportFolder: (String) -> Unit,
    private val onRenameEntry: (FileEntry) -> Unit,
    private val onDeleteEntry: (FileEntry) -> Unit,
    private val onOpenOutline: () -> Unit,
    private val onOpenConversations: () -> Unit,
    private val onOpenSearch: () -> Unit,
    private val onClose: (() -> Unit)?,
    private val headerMenu: MutableState<Boolean>,
    private val onImport: () -> Unit,
    private val onOpenLayout: () -> Unit,
    private val onOpenSettings: () -> Unit,
) {
    /**
     * The receiver of the function type arrives here as scope. Its constraints are only valid
     * inside this call.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val maxWidth = scope.maxWidth
        // With a width of 200.dp the pane is compact: titles are hidden, header start padding is
        // 8.dp and header icon buttons are 36.dp. With 300.dp the titles show, the padding is
        // 16.dp and the buttons are 40.dp.
        val compactFileToolbar = maxWidth < 220.dp

        // navigationBarsPadding keeps the footer toolbar above the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 头：标题 + 更多菜单。窄窗时隐藏标题。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = if (compactFileToolbar) 8.dp else 16.dp,
                        top = 8.dp,
                        end = 4.dp,
                        bottom = 4.dp,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                if (!compactFileToolbar) {
                    Text(
                        text = tr("文件"),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                    )
                } else {
                    // The weighted Spacer fills the space the title would take, so the buttons
                    // stay pushed to the end in both modes.
                    Spacer(Modifier.weight(1f))
                }
                TextButton(
                    onClick = onOpenOutline,
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { fileTreeOutlineButtonLabel() }
                TextButton(
                    onClick = onOpenConversations,
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { fileTreeConversationsButtonLabel() }
                IconButton(onClick = onOpenSearch, modifier = Modifier.size(if (compactFileToolbar) 36.dp else 40.dp)) {
                    fileTreeSearchIcon()
                }
                // Wrapping the button and the menu in one Box anchors the DropdownMenu to the menu
                // button.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(
                        onClick = { headerMenu.value = true },
                        modifier = Modifier.size(if (compactFileToolbar) 36.dp else 40.dp),
                    ) { fileTreeMenuIcon() }
                    // Tapping the button sets headerMenu to true, and dismissing sets it to false.
                    DropdownMenu(
                        expanded = headerMenu.value,
                        onDismissRequest = { headerMenu.value = false },
                    ) {
                        // headerMenu is passed in so the menu content can close the menu itself.
                        FileTreeMenuContent(
                            onNewNote = onNewNote,
                            onNewFolder = onNewFolder,
                            onImport = onImport,
                            onImportImage = onImportImage,
                            onExportFolder = onExportFolder,
                            headerMenuState = headerMenu,
                        )
                    }
                }
                // The close button is only composed when the caller supplies onClose.
                onClose?.let { close ->
                    IconButton(onClick = close, modifier = Modifier.size(if (compactFileToolbar) 36.dp else 40.dp)) {
                        fileTreeCloseIcon()
                    }
                }
            }

            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            )

            // A null root is checked first, so the loading label wins even if rows is not empty.
            // The empty-tree prompt only appears once root exists and rows is empty.
            if (root == null) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(tr("加载中…"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else if (rows.isEmpty()) {
                // The empty-tree create action calls onNewNote with an empty path string.
                EmptyTree(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    onCreateNote = { onNewNote("") },
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(vertical = 6.dp),
                ) {
                    // Item keys are entry paths, so every path in rows must be unique. Compose's
                    // LazyColumn throws on duplicate keys. Stable keys also keep item state
                    // attached to the right entry when folders expand or collapse.
                    items(
                        count = rows.size,
                        key = { rows[it].entry.path },
                    ) { index ->
                        FileTreeRowItem(
                            rows = rows,
                            index = index,
                            compact = compactFileToolbar,
                            currentPath = currentPath,
                            expandedFolders = expandedFolders,
                            onToggleFolder = onToggleFolder,
                            onOpenNote = onOpenNote,
                            onNewNote = onNewNote,
                            onNewFolder = onNewFolder,
                            onImportImage = onImportImage,
                            onExportFolder = onExportFolder,
                            onRenameEntry = onRenameEntry,
                            onDeleteEntry = onDeleteEntry,
                        )
                    }
                }
            }

            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
            )
            // The footer uses the same weighted title-or-spacer pattern as the header, so its
            // buttons also stay at the end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                if (!compactFileToolbar) {
                    Text(
                        text = tr("速记"),
                        modifier = Modifier.weight(1f).padding(start = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else {
                    Spacer(Modifier.weight(1f))
                }
                // Unlike the header buttons, the footer buttons stay at a fixed 36.dp whatever the
                // width.
                IconButton(onClick = onOpenLayout, modifier = Modifier.size(36.dp)) {
                    fileTreeLayoutIcon()
                }
                IconButton(onClick = onOpenSettings, modifier = Modifier.size(36.dp)) {
                    fileTreeSettingsIcon()
                }
            }
        }
    }

}
