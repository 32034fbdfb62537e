/*
 * Groups three strings, en, ja and ru; equality compares all three.
 */
package com.example.markdownnotes.ui

internal data class Translation(val en: String, val ja: String, val ru: String)
