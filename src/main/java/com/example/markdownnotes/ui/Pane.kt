/*
 * Two-value choice between editor and preview, visible only within this file.
 */
package com.example.markdownnotes.ui

private enum class Pane { EDITOR, PREVIEW }
