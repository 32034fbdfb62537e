/*
 * Click action that hands the row's entry path to onNewNote.
 */
package com.example.markdownnotes.ui

internal class FileTreeNewNoteClick(private val onNewNote: (String) -> Unit, private val row: TreeRow) : Function0<Unit> {
  override fun invoke() {
    onNewNote(row.entry.path)
  }
}
