/*
 * Describes one file or folder node; the children list lets entries nest into a tree.
 */
package com.example.markdownnotes.data

data class FileEntry(
    val path: String,
    val name: String,
    val isFolder: Boolean,
    val modifiedAt: Long = 0,
    val size: Long = 0,
    val children: List<FileEntry> = emptyList()
) {
    val displayName: String get() = if (isFolder) name else name.substringBeforeLast('.')
    /**
     * A path without a slash gives "", so "a.md" has an empty parent and "x/a.md" has "x".
     */
    val parentPath: String get() = path.substringBeforeLast('/', "")
}
