/*
 * Keeps the custom theme's name and CSS as Compose state and persists both in private shared
 * preferences. Composables that read them recompose when save runs. load must be called before
 * anything reads css, or the stored CSS stays unseen.
 */
package com.example.markdownnotes.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object CustomThemeStore {
    var name by mutableStateOf("自定义主题")
        private set
    var css by mutableStateOf("")
        private set

    fun load(context: Context) {
        val p = context.getSharedPreferences("markdown_notes_prefs", Context.MODE_PRIVATE)
        name = p.getString("custom_theme_name", "自定义主题") ?: "自定义主题"
        css = p.getString("custom_theme_css", "") ?: ""
    }

    /**
     * A blank name falls back to the default label. The in-memory state changes at once, while
     * apply() writes the preferences asynchronously.
     */
    fun save(context: Context, newName: String, newCss: String) {
        name = newName.ifBlank { "自定义主题" }
        css = newCss
        context.getSharedPreferences("markdown_notes_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("custom_theme_name", name)
            .putString("custom_theme_css", css)
            .apply()
    }
}
