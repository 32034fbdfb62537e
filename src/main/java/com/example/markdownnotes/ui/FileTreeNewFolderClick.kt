/*
 * Click action that hands the row's entry path to onNewFolder.
 */
package com.example.markdownnotes.ui

internal class FileTreeNewFolderClick(private val onNewFolder: (String) -> Unit, private val row: TreeRow) : Function0<Unit> {
  override fun invoke() {
    onNewFolder(row.entry.path)
  }
}
