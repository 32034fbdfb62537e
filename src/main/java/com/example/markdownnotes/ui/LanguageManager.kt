/*
 * Holds the chosen UI language as Compose state, so every tr() caller recomposes when it changes,
 * and keeps it in the app's shared preferences across restarts.
 */
package com.example.markdownnotes.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object LanguageManager {
    private const val PREFS = "markdown_notes_prefs"
    private const val KEY = "app_language"

    var language by mutableStateOf(AppLanguage.ZH)
        private set

    fun load(context: Context) {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        language = AppLanguage.entries.firstOrNull { it.name == saved } ?: AppLanguage.ZH
    }

    fun update(context: Context, value: AppLanguage) {
        language = value
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, value.name).apply()
    }
}
