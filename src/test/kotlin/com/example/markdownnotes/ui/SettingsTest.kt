/*
 * Robolectric tests that launch the whole MainActivity through ActivityScenario and check that
 * settings change the shell and the notes. Each run block is a separate launch and close, so a
 * value chosen in one block and found in the next shows it was persisted, mostly in the
 * markdown_notes_prefs SharedPreferences. The helpers pump the main looper while waiting for text,
 * scroll before clicking, hand a result back for the activity's pending for-result intent, and
 * draw the window to a bitmap. The screen size is fixed by the Config qualifier, so positions and
 * scrolling behave the same in every test.
 */
package com.example.markdownnotes.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.markdownnotes.MainActivity
import com.example.markdownnotes.ai.AiConfig
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.stubs.LocalFolderDocumentsProvider
import com.example.markdownnotes.stubs.StandInChatServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The settings' jobs through MainActivity: the shell shows them, and the notes follow them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTest {
    /**
     * An empty rule: activities come from ActivityScenario, so one test can launch MainActivity
     * several times.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use fetches the preferences again rather than holding one instance across
     * launches.
     */
    private val prefs get() = app.getSharedPreferences("markdown_notes_prefs", Context.MODE_PRIVATE)

    /** Starts the app, runs [block] on it and ends it, as a restart between two calls does. */
    private fun <T> run(block: ActivityScenario<MainActivity>.() -> T): T {
        // Set before each launch, so the new activity starts in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // use closes the scenario after the block and the idle wait, so each call ends the
        // activity and the next call starts a new one; the block's value is returned.
        return ActivityScenario.launch(MainActivity::class.java).use { it.block().also { rule.waitForIdle() } }
    }

    private fun text(value: String): SemanticsNodeInteraction {
        // Idles the main looper on every check, so work posted there runs; returns the first match
        // when the text appears more than once.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(value)[0]
    }

    /**
     * click scrolls the node into view first, for rows in the scrolling settings list; tap clicks
     * without scrolling.
     */
    private fun click(value: String) = text(value).performScrollTo().performClick()

    private fun tap(value: String) = text(value).performClick()

    private fun waitFor(what: () -> Boolean) {
        // Up to 100 rounds with a 50 ms sleep each, about 5 s of waiting, then one last check that
        // fails with a message.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            if (what()) return
            Thread.sleep(50)
        }
        assertTrue("condition not met", what())
    }

    private fun openSettings() = rule.onNodeWithContentDescription("设置").performClick()

    /**
     * Takes the next intent started for a result and delivers RESULT_OK with uri as its data, as a
     * picker returning a choice would.
     */
    private fun ActivityScenario<MainActivity>.pickResult(uri: Uri) = onActivity {
        val shadow = shadowOf(it)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun ActivityScenario<MainActivity>.screenshot(): Bitmap {
        rule.waitForIdle()
        lateinit var bitmap: Bitmap
        // onActivity runs on the main thread and returns once the block is done, so bitmap is set
        // before it is returned.
        onActivity {
            val view = it.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        return bitmap
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themePersistsCustomCssFromTheNoteRecoloursAndLanguageFollows() {
        // Seeds a note whose css block sets --background, which the second launch loads through
        // the note-reading action.
        runBlocking { NoteRepository(app).save("自定义主题.md", "# 自定义主题：蓝\n\n```css\n:root { --background: #123456; }\n```\n") }
        run {
            openSettings()
            // Chosen in the first launch; the second checks it is still selected, so the theme
            // choice outlives a restart.
            click("护眼绿")
        }
        run {
            openSettings()
            text("护眼绿").assertIsSelected()
            click("从笔记读取")
            text(":root { --background: #123456; }")
            click("保存并应用")
            text("自定义 CSS").assertIsSelected()
            // A pixel 4 px in from the right edge at mid-height must be exactly the css colour,
            // fully opaque.
            screenshot().let { assertEquals(0xFF123456.toInt(), it.getPixel(it.width - 4, it.height / 2)) }
            click("English")
            // Switching language relabels the section, and switching back restores the Chinese
            // label.
            text("Appearance")
            click("中文")
            text("外观")
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun editorFollowsItsOptionsTheBackgroundImageAndTheHighlightColour() {
        runBlocking { NoteRepository(app).save("a.md", "# A\n\nword word\n") }
        // commit() writes synchronously before launch, so the shell lists a.md as a recent note.
        prefs.edit().putString("recent_notes", "a.md").commit()
        val picture = File(app.cacheDir, "bg.png")
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF0000.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, picture.outputStream())
        // The editor is the editable node holding the note's text; this tells it apart from the
        // find field used later.
        val field = rule.onNode(hasSetTextAction() and hasText("word word", substring = true))
        // Waits until the node can be fetched, then returns its semantics; the editor appears only
        // after the note opens.
        fun editor() = rule.waitUntil(10_000) { runCatching { field.fetchSemanticsNode() }.isSuccess }.let { field.fetchSemanticsNode() }
        var plain = 0
        val (before, scrolledBefore) = run {
            text("a.md").performClick()
            editor().let { node ->
                screenshot().let { plain = it.getPixel(node.boundsInRoot.left.toInt() + 4, it.height * 3 / 4) }
                // Returns the editor's bounds and whether it scrolls sideways; with wrap on it
                // doesn't, as asserted later.
                node.boundsInRoot to (SemanticsProperties.HorizontalScrollAxisRange in node.config)
            }
        }
        run {
            openSettings()
            click("显示文档小地图")
            click("编辑区自动换行")
            click("显示行号")
            // The third swatch, which the search check at the end expects as HighlightPalette[2].
            rule.onNodeWithContentDescription("搜索高亮颜色 3").performScrollTo().performClick()
            click("选择图片")
            pickResult(Uri.fromFile(picture))
            // The button text that appears once a background image is set.
            text("更换")
            tap("关闭")
            text("a.md").performClick()
            val after = editor()
            val gutter = 46 * app.resources.displayMetrics.density
            // The assertions show the gutter appears and the minimap's space goes once the three
            // options are toggled.
            assertTrue("the line numbers take their gutter", after.boundsInRoot.left - before.left >= gutter)
            assertTrue("the minimap's room goes to the panes", after.boundsInRoot.right > before.right)
            assertFalse(scrolledBefore)
            assertTrue(SemanticsProperties.HorizontalScrollAxisRange in after.config)
            // The red picture lies under the editor at the default opacity of 0.15.
            val tinted = screenshot().let { it.getPixel(after.boundsInRoot.left.toInt() + 4, it.height * 3 / 4) }
            // Blending at 0.15 over the plain colour: over white, red stays 0.15 * 255 + 0.85 *
            // 255 = 255, within 3.
            assertEquals(0.15f * 255 + 0.85f * android.graphics.Color.red(plain), android.graphics.Color.red(tinted).toFloat(), 3f)
            // The picture has no green, so green drops to 0.85 of plain; over white that is
            // 216.75, within 3.
            assertEquals(0.85f * android.graphics.Color.green(plain), android.graphics.Color.green(tinted).toFloat(), 3f)

            rule.onNodeWithContentDescription("查找").performClick()
            // The find field is the editable node that doesn't hold the note's text.
            rule.onNode(hasSetTextAction() and !hasText("word word", substring = true)).performTextInput("word")
            rule.waitUntil(5_000) {
                field.fetchSemanticsNode().config[SemanticsProperties.EditableText].spanStyles
                    .any { it.item.background == HighlightPalette[2].copy(alpha = 0.5f) }
            }
        }
    }

    @Test
    fun librariesSwitchTheTreeAndAPickedFolderBecomesADirectLibrary() {
        val picked = File(app.cacheDir, "Picked")
        // Whatever treeUri() later returns is fed back as the folder picker's result.
        LocalFolderDocumentsProvider.install(picked)
        File(picked, "外部.md").writeText("from outside")
        run {
            openSettings()
            // A library named 工作 is created from the name field; it becomes selected and is stored
            // as current_library.
            rule.onNodeWithText("新建笔记库").performScrollTo().performTextInput("工作")
            click("创建")
            text("工作").assertIsSelected()
            assertEquals("工作", prefs.getString("current_library", null))
            click("notes/")
            rule.onNodeWithContentDescription("删除 工作").performScrollTo().performClick()
            // onLast picks the last node labelled 删除, the one in the confirmation shown after the
            // delete icon.
            rule.onAllNodesWithText("删除").onLast().performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("工作").fetchSemanticsNodes().isEmpty() }
            // Deleting the library also removes its folder under files/libraries.
            assertFalse(File(app.filesDir, "libraries/工作").exists())

            click("打开…")
            pickResult(LocalFolderDocumentsProvider.treeUri())
            // The picked folder becomes a library under its folder name and is selected.
            text("Picked").assertIsSelected()
            tap("关闭")
            text("查看文件").performClick()
            // The file 外部.md written into the picked folder appears as 外部, and the text 欢迎使用 is
            // absent from the list.
            text("外部")
            rule.onNodeWithText("欢迎使用").assertDoesNotExist()
        }
    }

    @Test
    fun aiSettingsSurviveARestart() {
        run {
            openSettings()
            rule.onNodeWithText("API Key").performScrollTo().performTextInput("sk-test")
            // Replaces the field's existing text instead of appending to it; the threshold field
            // below is handled the same way.
            rule.onNodeWithText("Base URL").performScrollTo().performTextReplacement("http://127.0.0.1:9")
            rule.onNodeWithText("上下文压缩阈值（tokens）").performScrollTo().performTextReplacement("200000")
            click("保存")
            click("只读")
            click("自动收起工具调用")
            click("提醒")
        }
        run {
            openSettings()
            text("只读").assertIsSelected()
            rule.onNode(isToggleable() and hasParent(hasText("自动收起工具调用"))).assertIsOn()
            // The switches are found as toggleable nodes whose parent carries the label, and must
            // still be on after relaunch.
            rule.onNode(isToggleable() and hasParent(hasText("提醒"))).assertIsOn()
            text("http://127.0.0.1:9")
            text("200000")
        }
        // AiConfig.load must rebuild the exact values typed in the first launch, with
        // DEFAULT_MODEL kept.
        assertEquals(AiConfig("sk-test", "http://127.0.0.1:9", AiConfig.DEFAULT_MODEL, true, 200_000), AiConfig.load(prefs))
    }

    @Test
    fun askingTheAiFromSettingsClosesThemAndStartsASessionWithThePrompt() = StandInChatServer(null).start().use { server ->
        AiConfig(apiKey = "k", baseUrl = server.baseUrl).save(prefs)
        run {
            openSettings()
            click("让 AI 写主题")
            // The dialog's own text field, found through its dialog ancestor so no other editable
            // field matches.
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("墨绿")
            tap("发送")
            text("You said: 请调用 write_css_theme 写一个自定义 CSS 主题：墨绿")
            // The settings label is gone, so sending the prompt closed the settings and showed the
            // chat instead.
            rule.onNodeWithText("外观").assertDoesNotExist()
        }
    }

    @Test
    fun supportPanelSavesThePosterToPictures() {
        run {
            text("关于").performClick()
            click("支持开发者（打赏）")
            // Tapping the button saves the poster; the test then waits for the toast that reports
            // it.
            rule.onNodeWithText("\u2764\uFE0F").performClick()
            waitFor { ShadowToast.getLatestToast() != null }
        }
        // single() requires exactly one insert, so the poster is written once, into external
        // images, as a PNG.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("保存图片：Pictures/"))
    }
}
