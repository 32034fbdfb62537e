/*
 * Click action that hands the row's entry path to onOpenNote.
 */
package com.example.markdownnotes.ui

internal class FileTreeOpenNoteClick(private val onOpenNote: (String) -> Unit, private val row: TreeRow) : Function0<Unit> {
  override fun invoke() {
    onOpenNote(row.entry.path)
  }
}
