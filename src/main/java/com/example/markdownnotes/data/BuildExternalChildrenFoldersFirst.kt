/*
 * Orders folders ahead of files and leaves the rest tied, for external entries.
 */
package com.example.markdownnotes.data

/** Comparator: folders before files. */
internal object BuildExternalChildrenFoldersFirst : Comparator<FileEntry> {
    /**
     * The arguments are reversed because false sorts before true, which puts folders first.
     */
    override fun compare(a: FileEntry, b: FileEntry): Int =
        compareValues(b.isFolder, a.isFolder)
}
