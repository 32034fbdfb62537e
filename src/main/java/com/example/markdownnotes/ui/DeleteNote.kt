/*
 * Deletes a note through the repository, runs the callback only when deletion returns normally,
 * and shows a short toast if it throws.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.widget.Toast
import com.example.markdownnotes.data.NoteRepository

internal suspend fun deleteNote(
    repository: NoteRepository,
    notePath: String,
    onNoteDeleted: () -> Unit,
    context: Context
) {
    runCatching {
        repository.delete(notePath)
    }.onSuccess {
        onNoteDeleted()
    }.onFailure {
        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
    }
}
