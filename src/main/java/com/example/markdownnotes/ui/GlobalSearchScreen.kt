/*
 * Full-text search over every note of the open library. The query starts from initialQuery, each
 * change searches again after a short pause, and the hits are listed under one header per note
 * (SearchRow). Choosing a hit hands its note path, the query and its 1-based line to onResult.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.data.SearchResult
import kotlinx.coroutines.delay

/**
 * onResult gets the hit's note path, the query as it reads when the hit is tapped, and the hit's
 * line number; onClose is wired to the back button only.
 */
@Composable
internal fun GlobalSearchScreen(
    repository: NoteRepository,
    initialQuery: String,
    onClose: () -> Unit,
    onResult: (path: String, query: String, line: Int) -> Unit,
) {
    // remember has no key, so initialQuery seeds the field once and later values of it are
    // ignored.
    var query by remember { mutableStateOf(initialQuery) }
    var results by remember { mutableStateOf<List<SearchResult>>(emptyList()) }
    // Each change of query cancels the effect still running and starts a new one, so the pause
    // works as a debounce: typing "n", "no", "not" within 200 ms searches only "not". A blank
    // query clears the list at once, without waiting or searching.
    LaunchedEffect(query) {
        if (query.isBlank()) {
            results = emptyList()
            return@LaunchedEffect
        }
        delay(200)
        results = repository.searchAll(query)
    }
    // Hits arrive ordered by note, so one header goes before each run of the same note.
    val rows = remember(results) {
        buildList {
            results.groupBy { it.notePath }.forEach { (path, hits) ->
                add(SearchRow.Header(path))
                hits.forEach { add(SearchRow.Hit(it)) }
            }
        }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("返回"))
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f).padding(end = 8.dp),
                singleLine = true,
                placeholder = { Text(tr("在你的笔记中查找")) }
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Rows carry no key, so items are identified by position when the list changes.
            items(rows) { row ->
                when (row) {
                    is SearchRow.Header -> Text(
                        row.notePath,
                        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                    is SearchRow.Hit -> SearchHitRow(row.result) {
                        onResult(row.result.notePath, query, row.result.lineNumber)
                    }
                }
            }
        }
    }
}

@Composable
private fun SearchHitRow(hit: SearchResult, onClick: () -> Unit) {
    // Clamping keeps both substring bounds inside the line, so offsets past its end cannot throw:
    // for "hello" with matchStart 3 and matchLength 10, start is 3 and end is 5, and "lo" is
    // bolded; a negative matchStart becomes 0.
    val start = hit.matchStart.coerceIn(0, hit.lineText.length)
    val end = (start + hit.matchLength).coerceIn(start, hit.lineText.length)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // The line number sits in a fixed 40 dp column so the texts of all hits line up.
        Text(
            "${hit.lineNumber}",
            modifier = Modifier.width(40.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // At most two lines are shown, so a match far into a long line can fall inside the cut-off
        // part.
        Text(
            buildAnnotatedString {
                append(hit.lineText.substring(0, start))
                withStyle(SpanStyle(fontWeight = FontWeight.Bold, background = MaterialTheme.colorScheme.primaryContainer)) {
                    append(hit.lineText.substring(start, end))
                }
                append(hit.lineText.substring(end))
            },
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
