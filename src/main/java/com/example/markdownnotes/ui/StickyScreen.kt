/*
 * Shows a paged, filterable list of sticky notes with dialogs to add, edit and delete them, all
 * backed by one StickyRepository kept for the composition. StickyScreen holds the loaded notes,
 * the paging flags and which dialog is open as remembered state. refresh reloads the first page,
 * and loadMore appends the next page starting at the current count. Every save or delete writes
 * through the repository, calls StickyWidgetProvider.notifyChanged, then refreshes so the list
 * matches storage. Launch parameters can open the add dialog or a given note, and onLaunchConsumed
 * reports that such a request was acted on.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Dialog
import com.example.markdownnotes.data.StickyFilter
import com.example.markdownnotes.data.StickyNote
import com.example.markdownnotes.data.StickyRepository
import com.example.markdownnotes.widget.StickyWidgetProvider

/**
 * Notes asked of the repository per request: the first load returns at most 40, and each loadMore
 * asks for 40 more after those already held.
 */
private const val PAGE_SIZE = 40

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StickyScreen(
    onShowFiles: () -> Unit,
    onShowTodo: () -> Unit,
    initialDate: String? = null,
    initialId: String? = null,
    initialAdd: Boolean = false,
    onLaunchConsumed: () -> Unit = {}
) {
    val context = LocalContext.current
    // Remembered so the repository is built once for this composition rather than on every
    // recomposition.
    val repository = remember { StickyRepository(context) }
    // Changing the filter restarts the LaunchedEffect keyed on it, which reloads from offset 0.
    var filter by remember { mutableStateOf(StickyFilter.ALL) }
    var notes by remember { mutableStateOf(emptyList<StickyNote>()) }
    var hasMore by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    // A non-null editingNote opens the edit dialog for that note, isAdding opens it empty, and a
    // non-null deletingNote opens the delete confirmation.
    var editingNote by remember { mutableStateOf<StickyNote?>(null) }
    var isAdding by remember { mutableStateOf(false) }
    var deletingNote by remember { mutableStateOf<StickyNote?>(null) }

    // Replaces the list with the first page instead of appending, so after an add, edit or delete
    // the shown order follows storage; it also clears the isLoading flag that the filter effect
    // sets before calling it.
    fun refresh() {
        val pageResult = repository.loadPage(offset = 0, limit = PAGE_SIZE, filter = filter)
        notes = pageResult.notes
        hasMore = pageResult.hasMore
        isLoading = false
    }

    fun loadMore() {
        // Skips the request while one is in flight or once the last page has been reached.
        if (isLoading || !hasMore) return
        isLoading = true
        // With 40 notes held and hasMore true, the offset is 40, so this asks for notes 40 to 79
        // under the same filter.
        val pageResult = repository.loadPage(offset = notes.size, limit = PAGE_SIZE, filter = filter)
        notes = notes + pageResult.notes
        hasMore = pageResult.hasMore
        isLoading = false
    }

    // Launch requests: open the add dialog, or open a specific note by date and id.
    LaunchedEffect(initialAdd) {
        // Opens the empty editor only when initialAdd is true, then reports the request as
        // handled.
        if (initialAdd) { isAdding = true; onLaunchConsumed() }
    }
    // Also runs on first composition, which gives the initial load.
    LaunchedEffect(filter) { isLoading = true; refresh() }
    LaunchedEffect(initialDate, initialId) {
        val date = initialDate
        val id = initialId
        // Both values must be non-blank, and the note is looked up only among that day's notes; if
        // no id matches, no dialog opens and onLaunchConsumed is not called.
        if (!date.isNullOrBlank() && !id.isNullOrBlank()) {
            repository.loadDay(date).firstOrNull { it.id == id }?.let {
                editingNote = it
                onLaunchConsumed()
            }
        }
    }

    // The body receives the current list state and callbacks; a filter change only updates state,
    // and the reload comes from the filter effect.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr("便签")) },
                actions = {
                    IconButton(onClick = { isAdding = true }) {
                        Icon(Icons.Default.Add, contentDescription = tr("新建便签"))
                    }
                }
            )
        },
        bottomBar = {
            MainBottomBar(2, onShowFiles, onShowTodo, {})
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { isAdding = true }) {
                Icon(Icons.Default.Add, tr("新建便签"))
            }
        }
    ) { padding ->
        StickyScreenBody(
            data = StickyBodyData(
                repository = repository, filter = filter, notes = notes,
                isLoading = isLoading, hasMore = hasMore
            ),
            actions = StickyBodyActions(
                onLoadMore = ::loadMore, onFilterChanged = { filter = it },
                onEdit = { editingNote = it }, onDelete = { deletingNote = it },
                onAdd = { isAdding = true }
            ),
            padding = padding
        )
    }

    if (isAdding || editingNote != null) {
        // onSave reads editingNote when Save is clicked: null means repository.add, otherwise
        // repository.update on that note. onDelete is non-null only when editing, so only existing
        // notes get a delete button here.
        StickyEditDialog(
            initial = editingNote,
            today = repository.today(),
            onDismiss = { isAdding = false; editingNote = null },
            onSave = { text ->
                val current = editingNote
                if (current == null) repository.add(text) else repository.update(current, text)
                StickyWidgetProvider.notifyChanged(context)
                isAdding = false; editingNote = null; refresh()
            },
            onDelete = editingNote?.let { note ->
                { repository.delete(note); StickyWidgetProvider.notifyChanged(context); editingNote = null; refresh() }
            }
        )
    }

    // The confirmation previews at most the first 80 characters of the note's content.
    deletingNote?.let { note ->
        AlertDialog(
            onDismissRequest = { deletingNote = null },
            title = { Text(tr("删除便签？")) },
            text = { Text(note.content.take(80)) },
            confirmButton = {
                TextButton(onClick = {
                    repository.delete(note); StickyWidgetProvider.notifyChanged(context)
                    deletingNote = null; refresh()
                }) { Text(tr("删除")) }
            },
            dismissButton = { TextButton(onClick = { deletingNote = null }) { Text(tr("取消")) } }
        )
    }
}

/**
 * Card for one note: a date and time header with edit and delete buttons, and the content below it
 * cut to eight lines with an ellipsis.
 */
@Composable
internal fun StickyCard(note: StickyNote, onEdit: () -> Unit, onDelete: () -> Unit) {
    // The container uses the surface variant colour at half opacity.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        )
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) makes the header text take the free width, which pushes both buttons
                // to the end of the row.
                Text(
                    tr(note.date + "  " + note.time),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium
                )
                IconButton(onClick = onEdit) {
                    Icon(Icons.Default.Edit, contentDescription = tr("编辑"))
                }
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = tr("删除"))
                }
            }
            Text(
                note.content,
                fontWeight = FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 8,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

@Composable
private fun StickyEditDialog(
    initial: StickyNote?,
    today: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    onDelete: (() -> Unit)? = null
) {
    // Remembered without a key, so it is seeded only when the dialog enters composition; closing
    // the dialog removes it, so the next opening starts from its own note's content.
    var content by remember { mutableStateOf(initial?.content ?: "") }
    // Turning off the platform default width lets fillMaxWidth with 20dp padding set the dialog's
    // width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            shape = RoundedCornerShape(20.dp),
            tonalElevation = 6.dp
        ) {
            Column(Modifier.padding(20.dp)) {
                // Shows the edited note's date and time, or the repository's today string for a
                // new note.
                Text(
                    initial?.let { it.date + "  " + it.time } ?: today,
                    style = MaterialTheme.typography.titleMedium
                )
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    minLines = 5
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                    if (onDelete != null) {
                        TextButton(onClick = onDelete) { Text(tr("删除")) }
                    }
                    TextButton(onClick = onDismiss) { Text(tr("取消")) }
                    // Passes the text exactly as typed; any blank or empty text goes to onSave
                    // unchanged.
                    TextButton(onClick = { onSave(content) }) { Text(tr("保存")) }
                }
            }
        }
    }
}
