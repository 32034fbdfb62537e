package com.example.markdownnotes.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.markdownnotes.MainActivity
import com.example.markdownnotes.ai.AiConfig
import com.example.markdownnotes.ai.AiPermission
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.ui.theme.CustomThemeStore
import com.example.markdownnotes.ui.theme.ThemeMode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Composes SettingsScreen with the library actions, as MarkdownNotesAppContent hands them, until the shell shows it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("markdown_notes_prefs", Context.MODE_PRIVATE)
    private val theme = mutableStateOf(ThemeMode.SYSTEM)
    private val aiConfig = mutableStateOf(AiConfig())
    private val currentPath = mutableStateOf<String?>("a.md")
    private val openTabs = mutableStateOf(listOf("a.md"))
    private val treeTick = mutableIntStateOf(0)

    private fun show() = compose.activity.setContent {
        val repository = remember { NoteRepository(app) }
        val scope = rememberCoroutineScope()
        val currentLibrary = remember { mutableStateOf(repository.currentLibrary) }
        val libraries = remember { mutableStateOf(repository.listLibraries()) }
        val recent = remember { mutableStateOf(listOf("a.md")) }
        val expanded = remember { mutableStateOf(setOf("x")) }
        val search = remember { mutableStateOf<EditorSearchRequest?>(null) }
        SettingsScreen(
            theme.value, { theme.value = it }, true, {}, true, {}, true, {}, false, {}, null, {}, 0.2f, {},
            libraries.value, currentLibrary.value,
            { switchLibrary(scope, repository, prefs, currentLibrary, libraries, currentPath, openTabs, recent, expanded, search, treeTick, it) },
            { createLibraryAndSwitch(repository, libraries, scope, prefs, currentLibrary, currentPath, openTabs, recent, expanded, search, treeTick, it) },
            { deleteLibrary(repository, currentLibrary, libraries, scope, prefs, currentPath, openTabs, recent, expanded, search, treeTick, it) },
            {}, HighlightPalette[0], {}, aiConfig.value, { aiConfig.value = it }, AiPermission.ASK, {}, true, {}, true, {},
            {}, 0, {},
        )
    }

    private fun waitFor(what: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (what()) return
            Thread.sleep(50)
        }
        assertTrue("condition not met", what())
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun customCssIsReadFromTheNoteSavedAndAppliedAndLanguageSwitchesLabels() {
        runBlocking { NoteRepository(app).save("自定义主题.md", "# 自定义主题：蓝\n\n```css\n:root { --background: #123456; }\n```\n") }
        show()
        click("从笔记读取")
        waitFor { runCatching { compose.onNodeWithText(":root { --background: #123456; }").assertExists() }.isSuccess }
        click("保存并应用")
        waitFor { theme.value == ThemeMode.CUSTOM }
        assertEquals(":root { --background: #123456; }", prefs.getString("custom_theme_css", null))
        assertEquals(":root { --background: #123456; }", CustomThemeStore.css)

        click("English")
        waitFor { runCatching { compose.onNodeWithText("Appearance").assertExists() }.isSuccess }
        assertEquals("EN", prefs.getString("app_language", null))
        click("中文")
        waitFor { runCatching { compose.onNodeWithText("外观").assertExists() }.isSuccess }
    }

    @Test
    fun librariesAreCreatedSwitchedAndDeletedAndTheOpenNoteIsLeft() {
        show()
        compose.onNodeWithText("新建笔记库").performScrollTo().performTextInput("工作")
        click("创建")
        waitFor { prefs.getString("current_library", null) == "工作" && treeTick.intValue > 0 }
        compose.onNodeWithText("工作").assertIsSelected()
        assertEquals(null, currentPath.value)
        assertEquals(emptyList<String>(), openTabs.value)

        click("notes/")
        waitFor { prefs.getString("current_library", null) == "" }
        compose.onNodeWithContentDescription("删除 工作").performScrollTo().performClick()
        compose.onAllNodesWithText("删除").onLast().performClick()
        waitFor { !File(app.filesDir, "libraries/工作").exists() }
        compose.onNodeWithText("工作").assertDoesNotExist()
    }

    @Test
    fun aiSettingsAreSavedToThePrefs() {
        show()
        compose.onNodeWithText("API Key").performScrollTo().performTextInput("sk-test")
        compose.onNodeWithText("Base URL").performScrollTo().performTextReplacement("http://127.0.0.1:9")
        compose.onNodeWithText("上下文压缩阈值（tokens）").performScrollTo().performTextReplacement("200000")
        click("保存")
        assertEquals(AiConfig("sk-test", "http://127.0.0.1:9", AiConfig.DEFAULT_MODEL, true, 200_000), AiConfig.load(prefs))
        assertEquals(AiConfig.load(prefs), aiConfig.value)
    }

    @Test
    fun supportPanelSavesThePosterToPictures() {
        show()
        click("支持开发者（打赏）")
        compose.onNodeWithText("\u2764\uFE0F").performClick()
        waitFor { ShadowToast.getLatestToast() != null }
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("保存图片：Pictures/"))
    }
}
