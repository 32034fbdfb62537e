/*
 * Pairs a FileEntry with an Int depth; equality compares both fields.
 */
package com.example.markdownnotes.ui

import com.example.markdownnotes.data.FileEntry

internal data class TreeRow(val entry: FileEntry, val depth: Int)
