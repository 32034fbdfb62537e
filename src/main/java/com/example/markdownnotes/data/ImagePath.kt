/*
 * Tells image files apart from notes by their extension, case-insensitively.
 */
package com.example.markdownnotes.data

private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp")

/** True when [name]'s extension is one of the image types the tree shows and imports. */
fun isImagePath(name: String): Boolean =
    name.substringAfterLast('/').substringAfterLast('.', "").lowercase() in IMAGE_EXTENSIONS
