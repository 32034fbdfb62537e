/*
 * Pairs a label string with an instruction string, private to this file.
 */
package com.example.markdownnotes.ui

private data class RewriteMode(val label: String, val instruction: String)
