/*
 * Lists three filter choices for sticky notes: all, month and today.
 */
package com.example.markdownnotes.data

enum class StickyFilter { ALL, MONTH, TODAY }
