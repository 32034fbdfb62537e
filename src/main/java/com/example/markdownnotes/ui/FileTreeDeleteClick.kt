/*
 * Click action that passes the row's whole FileEntry, not just its path, to onDeleteEntry.
 */
package com.example.markdownnotes.ui

import com.example.markdownnotes.data.FileEntry

internal class FileTreeDeleteClick(private val onDeleteEntry: (FileEntry) -> Unit, private val row: TreeRow) : Function0<Unit> {
  override fun invoke() {
    onDeleteEntry(row.entry)
  }
}
