/*
 * Copies a picked image through the repository, then inserts the returned path into the editor
 * text and signals the change; a failed save only shows a toast.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.example.markdownnotes.data.NoteRepository

internal suspend fun pickImage(
    repository: NoteRepository,
    uri: Uri,
    context: Context,
    onNoteChanged: () -> Unit,
    editorValue: MutableState<TextFieldValue?>
) {
    val path = repository.saveImage(uri)
    if (path == null) {
        Toast.makeText(context, "插入图片失败", Toast.LENGTH_SHORT).show()
        return
    }
    val current = editorValue.value ?: return
    editorValue.value = current.insertImage(path)
    // Runs only after the editor state holds the new text.
    onNoteChanged()
}
