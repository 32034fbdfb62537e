/*
 * Ties one import URI to the repository whose application context reads it.
 */
package com.example.markdownnotes.data

import android.net.Uri
import com.example.markdownnotes.util.readTextFromUri

/** Reads the text behind a content URI for import. */
private class UriTextReader(private val owner: NoteRepository, private val uri: Uri) {
    /**
     * Delegates fully to readTextFromUri and passes a null result straight back.
     */
    fun read(): String? = readTextFromUri(owner.appContext, uri)
}

internal fun readImportText(owner: NoteRepository, uri: Uri): String? =
    UriTextReader(owner, uri).read()
