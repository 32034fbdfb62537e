/*
 * Click action that hands the row's entry path to onExportFolder when invoked.
 */
package com.example.markdownnotes.ui

internal class FileTreeExportFolderClick(private val onExportFolder: (String) -> Unit, private val row: TreeRow) : Function0<Unit> {
  override fun invoke() {
    onExportFolder(row.entry.path)
  }
}
