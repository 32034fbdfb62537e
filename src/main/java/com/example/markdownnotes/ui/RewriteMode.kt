/*
 * Pairs a label string with an instruction string.
 */
package com.example.markdownnotes.ui

internal data class RewriteMode(val label: String, val instruction: String)
