/*
 * Renders the sticky-notes screen as a horizontally scrolling row of filter chips above either an
 * empty-state prompt or a lazy list of notes. Every piece of screen state arrives as a
 * caller-owned MutableState, so chip clicks write filter, the prompt button writes adding, and
 * each list item gets editor and deleteTarget to write into. Because these values are read during
 * composition, any change to them recomposes the screen. Paging is handed to stickyLoadMoreItem,
 * together with the repository and the state it updates.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.data.StickyFilter
import com.example.markdownnotes.data.StickyNote
import com.example.markdownnotes.data.StickyRepository

/**
 * Holds no state of its own; callers build it with their state holders and call it like a
 * composable function.
 */
private class StickyScreenContent(
    private val repository: StickyRepository,
    private val filter: MutableState<StickyFilter>,
    private val notes: MutableState<List<StickyNote>>,
    private val loading: MutableState<Boolean>,
    private val adding: MutableState<Boolean>,
    private val editor: MutableState<StickyNote?>,
    private val deleteTarget: MutableState<StickyNote?>,
    private val hasMore: MutableState<Boolean>,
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
                    selected = filter.value == StickyFilter.ALL,
                    onClick = { filter.value = StickyFilter.ALL },
                    label = { Text(tr("全部")) },
                )
                FilterChip(
                    selected = filter.value == StickyFilter.MONTH,
                    onClick = { filter.value = StickyFilter.MONTH },
                    label = { Text(tr("本月")) },
                )
                FilterChip(
                    selected = filter.value == StickyFilter.TODAY,
                    onClick = { filter.value = StickyFilter.TODAY },
                    label = { Text(tr("今天")) },
                )
            }

            // The prompt needs both conditions: during a first load with no notes, the list branch
            // is shown instead, so the prompt does not flash before data arrives.
            if (notes.value.isEmpty() && !loading.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(tr("还没有便签"), style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        Text(tr("点右下角写一条；会保存到 便签/年-月/今天.md。"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(16.dp))
                        Button(onClick = { adding.value = true }) { Text(tr("写一条")) }
                    }
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Captured once so the key lambda and item content index the same list in this
                    // pass.
                    val list = notes.value
                    // Keys by note id so item state follows its note when notes are inserted or
                    // removed; LazyColumn rejects duplicate keys, so ids must be unique within the
                    // list.
                    items(list.size, key = { list[it].id }) { idx ->
                        stickyNoteItem(list, idx, editor, deleteTarget)
                    }
                    // Appends the load-more row after the notes only while more pages may exist.
                    if (hasMore.value) {
                        item { stickyLoadMoreItem(repository, loading, hasMore, notes, filter) }
                    }
                }
            }
        }
    }
}
