/*
 * Two-value choice between editor and preview.
 */
package com.example.markdownnotes.ui

internal enum class Pane { EDITOR, PREVIEW }
