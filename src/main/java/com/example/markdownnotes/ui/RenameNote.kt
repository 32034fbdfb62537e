/*
 * Renames a note through the repository using the trimmed rename text, then passes the returned
 * path to the callback, or shows a short toast if renaming throws.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.markdownnotes.data.NoteRepository

internal suspend fun renameNote(
    repository: NoteRepository,
    notePath: String,
    renameText: MutableState<String>,
    onNoteRenamed: (String) -> Unit,
    context: Context
) {
    runCatching {
        repository.rename(notePath, renameText.value.trim())
    }.onSuccess { newPath ->
        onNoteRenamed(newPath)
    }.onFailure {
        Toast.makeText(context, "重命名失败", Toast.LENGTH_SHORT).show()
    }
}
