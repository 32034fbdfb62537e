/*
 * Names three sidebar views: files, conversations and an outline.
 */
package com.example.markdownnotes.ui

internal enum class SidebarMode { FILES, CONVERSATIONS, OUTLINE }
