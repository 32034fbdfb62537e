/*
 * Two states, saved or pending.
 */
package com.example.markdownnotes.ui

internal enum class SaveState { SAVED, PENDING }
