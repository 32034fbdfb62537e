/*
 * Click action that passes the row's whole FileEntry, not just its path, to onRenameEntry.
 */
package com.example.markdownnotes.ui

import com.example.markdownnotes.data.FileEntry

internal class FileTreeRenameClick(private val onRenameEntry: (FileEntry) -> Unit, private val row: TreeRow) : Function0<Unit> {
  override fun invoke() {
    onRenameEntry(row.entry)
  }
}
