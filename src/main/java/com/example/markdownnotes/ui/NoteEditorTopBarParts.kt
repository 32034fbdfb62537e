/*
 * The pieces of the editor's expanded top bar: the upward swipe that collapses it, the title with
 * the save status, the sidebar button, the open-tabs row and the action icons. The icons use the
 * app's drawables where it has one.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.R

/** An upward step over 36 px in one drag event collapses the bar, mirroring the expand bar's swipe. */
internal suspend fun PointerInputScope.detectTopBarCollapse(topBarCollapsed: MutableState<Boolean>) {
    detectVerticalDragGestures { _, dragAmount ->
        if (dragAmount < -36f) topBarCollapsed.value = true
    }
}

/** The note's name over its save status; in landscape both share one line. */
@Composable
internal fun topBarTitle(fileName: String, isLandscape: Boolean, statusText: String) {
    if (isLandscape) {
        Text("$fileName · $statusText", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
    } else {
        Column {
            Text(fileName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            Text(statusText, maxLines = 1, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
internal fun topBarNavigation(onOpenSidebar: () -> Unit) {
    IconButton(onClick = onOpenSidebar) {
        Icon(Icons.Filled.Menu, contentDescription = tr("打开侧栏"))
    }
}

/** One chip per open note, the active one tinted; the add button opens the file sidebar. */
@Composable
internal fun OpenTabsRow(
    openTabs: List<String>,
    activePath: String,
    onSelectTab: (String) -> Unit,
    onClose: (String) -> Unit,
    onOpenSidebar: () -> Unit,
    isLandscape: Boolean,
) {
    if (openTabs.isEmpty()) return
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        openTabs.forEach { path ->
            val active = path == activePath
            Row(
                modifier = Modifier
                    .background(if (active) colors.primaryContainer else colors.surfaceVariant, RoundedCornerShape(8.dp))
                    .clickable { onSelectTab(path) }
                    .padding(start = 10.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    path.substringAfterLast('/').substringBeforeLast('.'),
                    maxLines = 1,
                    style = if (isLandscape) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
                    color = if (active) colors.onPrimaryContainer else colors.onSurfaceVariant,
                )
                // A plain clickable box: an IconButton's 48dp touch area would cover the label.
                Box(Modifier.size(if (isLandscape) 20.dp else 24.dp).clickable { onClose(path) }, contentAlignment = Alignment.Center) {
                    OpenTabsCloseIcon(isLandscape)
                }
            }
        }
        IconButton(onClick = onOpenSidebar, modifier = Modifier.size(if (isLandscape) 28.dp else 32.dp)) {
            OpenTabsAddIcon(isLandscape)
        }
    }
}

@Composable
internal fun SearchIcon() {
    Icon(Icons.Filled.Search, contentDescription = tr("查找"))
}

/** Shows what a tap does: the preview drawable hides the editor, the edit drawable brings it back. */
@Composable
internal fun EditorToggleIcon(showEditor: Boolean) {
    Icon(
        painterResource(if (showEditor) R.drawable.ic_preview else R.drawable.ic_edit),
        contentDescription = if (showEditor) tr("隐藏编辑区") else tr("显示编辑区"),
        modifier = Modifier.size(24.dp),
    )
}

@Composable
internal fun LayoutIcon() {
    Icon(painterResource(R.drawable.ic_layout), contentDescription = tr("布局"), modifier = Modifier.size(24.dp))
}

@Composable
internal fun CollapseIcon() {
    Icon(painterResource(R.drawable.ic_chevron_up), contentDescription = tr("收起顶栏"), modifier = Modifier.size(24.dp))
}

@Composable
internal fun MoreIcon() {
    Icon(Icons.Filled.MoreVert, contentDescription = tr("更多"))
}
