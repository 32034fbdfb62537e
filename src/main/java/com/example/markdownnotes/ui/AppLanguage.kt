/*
 * Each language constant carries its own display name, written in that language.
 */
package com.example.markdownnotes.ui

/**
 * Supported UI languages.
 */
enum class AppLanguage(val nativeLabel: String) {
    ZH("中文"),
    EN("English"),
    JA("日本語"),
    RU("Русский")
}
