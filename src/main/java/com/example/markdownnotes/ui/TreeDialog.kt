/*
 * A sealed set of four dialog requests, each holding the folder path or entry it acts on, so a
 * when over them must cover every case.
 */
package com.example.markdownnotes.ui

import com.example.markdownnotes.data.FileEntry

internal sealed interface TreeDialog {
    data class NewNote(val folderPath: String) : TreeDialog
    data class NewFolder(val parentPath: String) : TreeDialog
    data class Rename(val entry: FileEntry) : TreeDialog
    data class Delete(val entry: FileEntry) : TreeDialog
}
