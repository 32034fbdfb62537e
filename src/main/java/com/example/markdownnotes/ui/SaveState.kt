/*
 * Two states, saved or pending, usable only within this file.
 */
package com.example.markdownnotes.ui

private enum class SaveState { SAVED, PENDING }
