/*
 * Names three sidebar views: files, conversations and an outline.
 */
package com.example.markdownnotes.ui

private enum class SidebarMode { FILES, CONVERSATIONS, OUTLINE }
