/*
 * Hosts the Compose UI and turns launch and relaunch intents into request flags for
 * MarkdownNotesApp. onCreate runs the theme, language and reminder setup calls once per creation,
 * then sets content whose theme mode is read from shared preferences and written back on each
 * change. The intent extras are re-read whenever incomingIntent changes. onNewIntent replaces that
 * intent and bumps a counter, so a repeated request with identical extras still reaches the UI as
 * a new value.
 */
package com.example.markdownnotes

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.rememberSaveable
import com.example.markdownnotes.reminder.ReminderNotifier
import com.example.markdownnotes.reminder.ReminderScheduler
import com.example.markdownnotes.reminder.ReminderService
import com.example.markdownnotes.ui.LanguageManager
import com.example.markdownnotes.ui.MarkdownNotesApp
import com.example.markdownnotes.ui.theme.CustomThemeStore
import com.example.markdownnotes.ui.theme.LocalCustomCss
import com.example.markdownnotes.ui.theme.MarkdownNotesTheme
import com.example.markdownnotes.ui.theme.ThemeMode

class MainActivity : ComponentActivity() {
    /**
     * Held in Compose state so that assigning it in onNewIntent recomposes the content with the
     * new extras.
     */
    private var incomingIntent by mutableStateOf<Intent?>(null)
        private set
    /**
     * Incremented on every new intent and passed as requestVersion, letting the UI tell apart two
     * intents whose extras are equal.
     */
    private var widgetRequestVersion by mutableIntStateOf(0)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        incomingIntent = intent
        enableEdgeToEdge()
        val prefs = getSharedPreferences("markdown_notes_prefs", Context.MODE_PRIVATE)
        CustomThemeStore.load(this)
        LanguageManager.load(this)
        ReminderNotifier.ensureChannel(this)
        ReminderScheduler.rescheduleAll(this)
        ReminderService.startIfNeeded(this)
        setContent {
            // rememberSaveable keeps the chosen mode across configuration changes, so prefs are
            // only consulted when no saved state exists.
            var themeMode by rememberSaveable {
                // A stored index with no matching ThemeMode entry falls back to SYSTEM instead of
                // throwing.
                val saved = prefs
                    .getInt("theme_mode", 0)
                    .let { index ->
                        ThemeMode.entries.getOrElse(index) { ThemeMode.SYSTEM }
                    }
                mutableStateOf(saved)
            }
            MarkdownNotesTheme(themeMode = themeMode) {
                CompositionLocalProvider(LocalCustomCss provides CustomThemeStore.css) {
                    // Uses the activity's own intent only when incomingIntent is null.
                    val currentIntent = incomingIntent ?: intent
                    MarkdownNotesApp(
                        currentTheme = themeMode,
                        onThemeChange = {
                            themeMode = it
                            prefs.edit().putInt("theme_mode", it.ordinal).apply()
                        },
                        openTodoRequest = currentIntent.getBooleanExtra("open_todo", false),
                        openTodoAddRequest = currentIntent.getBooleanExtra("todo_add", false),
                        todoPromptId = currentIntent.getStringExtra("todo_prompt_id"),
                        openStickyRequest = currentIntent.getBooleanExtra("open_sticky", false),
                        stickyDate = currentIntent.getStringExtra("sticky_date"),
                        stickyPromptId = currentIntent.getStringExtra("sticky_id"),
                        openStickyAddRequest = currentIntent.getBooleanExtra("sticky_add", false),
                        requestVersion = widgetRequestVersion
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the newest intent, matching the fallback above.
        setIntent(intent)
        incomingIntent = intent
        widgetRequestVersion += 1
    }
}
