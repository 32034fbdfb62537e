package com.example.markdownnotes.ui

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanguageTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** A new process starts with the default language in memory. */
    private fun restart() {
        LanguageManager::class.java.getDeclaredMethod("setLanguage", AppLanguage::class.java)
            .apply { isAccessible = true }
            .invoke(LanguageManager, AppLanguage.ZH)
        LanguageManager.load(context)
    }

    /** Also runs the snapshot notices that the writes posted, before Robolectric drops them. */
    @After
    fun reset() {
        LanguageManager.update(context, AppLanguage.ZH)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun trFollowsTheLanguageAndTheChoiceSurvivesARestart() {
        val expected = mapOf(
            AppLanguage.ZH to "新建笔记",
            AppLanguage.EN to "New note",
            AppLanguage.JA to "新規ノート",
            AppLanguage.RU to "Новая заметка",
        )
        for ((language, text) in expected) {
            LanguageManager.update(context, language)
            assertEquals(text, tr("新建笔记"))
            // A string missing from the table comes back as it is.
            assertEquals("没有这条 ", tr("没有这条 "))
        }
        LanguageManager.update(context, AppLanguage.JA)
        restart()
        assertEquals(AppLanguage.JA, LanguageManager.language)
        assertEquals("新規ノート", tr("新建笔记"))

        // An unknown stored value falls back to Chinese.
        context.getSharedPreferences("markdown_notes_prefs", Context.MODE_PRIVATE).edit().putString("app_language", "XX").commit()
        restart()
        assertEquals(AppLanguage.ZH, LanguageManager.language)
    }
}
