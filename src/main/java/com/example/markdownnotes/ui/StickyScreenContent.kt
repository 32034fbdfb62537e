/*
 * Renders the sticky-notes screen as a horizontally scrolling row of filter chips above either an
 * empty-state prompt or a lazy list of notes. Every piece of screen state arrives from StickyScreen
 * as StickyBodyData, and every change goes back through StickyBodyActions: chip clicks change the
 * filter, the prompt button opens the add dialog, and each list item can open the editor or the
 * delete confirmation. Paging is handed to stickyLoadMoreItem, which asks StickyScreen for the
 * next page.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.data.StickyFilter
import com.example.markdownnotes.data.StickyNote
import com.example.markdownnotes.data.StickyRepository

/** What the body shows: the loaded notes under the current filter and the paging flags. */
internal class StickyBodyData(
    val repository: StickyRepository,
    val filter: StickyFilter,
    val notes: List<StickyNote>,
    val isLoading: Boolean,
    val hasMore: Boolean,
)

/** Where the body's clicks go; onAdd opens StickyScreen's add dialog. */
internal class StickyBodyActions(
    val onLoadMore: () -> Unit,
    val onFilterChanged: (StickyFilter) -> Unit,
    val onEdit: (StickyNote) -> Unit,
    val onDelete: (StickyNote) -> Unit,
    val onAdd: () -> Unit = {},
)

@Composable
internal fun StickyScreenBody(data: StickyBodyData, actions: StickyBodyActions, padding: PaddingValues) {
    StickyScreenContent(data, actions)(padding)
}

/**
 * Holds no state of its own; StickyScreenBody builds it with the screen's data and actions and
 * calls it like a composable function.
 */
private class StickyScreenContent(
    private val data: StickyBodyData,
    private val actions: StickyBodyActions,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
Column(
            Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Scrolls horizontally so the chips are not clipped on narrow screens.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip compares the shared filter to its own constant, so exactly one chip is
                // selected at a time.
                FilterChip(
                    selected = data.filter == StickyFilter.ALL,
                    onClick = { actions.onFilterChanged(StickyFilter.ALL) },
                    label = { Text(tr("全部")) },
                )
                FilterChip(
                    selected = data.filter == StickyFilter.MONTH,
                    onClick = { actions.onFilterChanged(StickyFilter.MONTH) },
                    label = { Text(tr("本月")) },
                )
                FilterChip(
                    selected = data.filter == StickyFilter.TODAY,
                    onClick = { actions.onFilterChanged(StickyFilter.TODAY) },
                    label = { Text(tr("今天")) },
                )
            }

            // The prompt needs both conditions: during a first load with no notes, the list branch
            // is shown instead, so the prompt does not flash before data arrives.
            if (data.notes.isEmpty() && !data.isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(tr("还没有便签"), style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        Text(tr("点右下角写一条；会保存到 便签/年-月/今天.md。"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(16.dp))
                        Button(onClick = actions.onAdd) { Text(tr("写一条")) }
                    }
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Captured once so the key lambda and item content index the same list in this
                    // pass.
                    val list = data.notes
                    // Keys by note id so item state follows its note when notes are inserted or
                    // removed; LazyColumn rejects duplicate keys, so ids must be unique within the
                    // list.
                    items(list.size, key = { list[it].id }) { idx ->
                        stickyNoteItem(list, idx, actions)
                    }
                    // Appends the load-more row after the notes only while more pages may exist.
                    if (data.hasMore) {
                        item { stickyLoadMoreItem(data, actions) }
                    }
                }
            }
        }
    }
}

/** One note of the list, as StickyScreen's card; its buttons open the editor or the confirmation. */
@Composable
private fun stickyNoteItem(list: List<StickyNote>, idx: Int, actions: StickyBodyActions) {
    val note = list[idx]
    StickyCard(note = note, onEdit = { actions.onEdit(note) }, onDelete = { actions.onDelete(note) })
}

/** The row after the notes: asks StickyScreen for the next page; it waits while one is loading. */
@Composable
private fun stickyLoadMoreItem(data: StickyBodyData, actions: StickyBodyActions) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        TextButton(onClick = actions.onLoadMore, enabled = !data.isLoading) { Text(tr("加载更多")) }
    }
}
