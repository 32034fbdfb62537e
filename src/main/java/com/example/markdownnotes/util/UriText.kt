/*
 * Reads a content URI's display name, reads its text and writes text to it, through the context's
 * content resolver. Failures give null or false instead of being thrown.
 */
package com.example.markdownnotes.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** The DISPLAY_NAME column of [uri], or null when the provider has none. */
fun queryDisplayName(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
    }
}.getOrNull()

/** The UTF-8 text behind [uri], or null when it can't be opened. */
fun readTextFromUri(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
}.getOrNull()

/** Replaces the content behind [uri] with [text] in UTF-8; false when it can't be written. */
fun writeTextToUri(context: Context, uri: Uri, text: String): Boolean = runCatching {
    context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray(Charsets.UTF_8)) } != null
}.getOrDefault(false)
