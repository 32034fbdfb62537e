/*
 * Click action that hands the row's entry path to onToggleFolder.
 */
package com.example.markdownnotes.ui

internal class FileTreeToggleFolderClick(private val onToggleFolder: (String) -> Unit, private val row: TreeRow) : Function0<Unit> {
  override fun invoke() {
    onToggleFolder(row.entry.path)
  }
}
