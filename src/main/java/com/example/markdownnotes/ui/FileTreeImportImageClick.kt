/*
 * Click action that hands the row's entry path to onImportImage when invoked.
 */
package com.example.markdownnotes.ui

internal class FileTreeImportImageClick(private val onImportImage: (String) -> Unit, private val row: TreeRow) : Function0<Unit> {
  override fun invoke() {
    onImportImage(row.entry.path)
  }
}
