package com.example.markdownnotes.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import org.junit.Before
import org.robolectric.annotation.Config
import com.example.markdownnotes.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

/** The shell's jobs, driven through MainActivity on a small library written before it starts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp")
class ShellTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val notes: File get() = File(context.filesDir, "notes")

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // As on a phone: taps don't move focus, so no control holds it and blinks.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
            File(notes, "夹").mkdirs()
            File(notes, "甲.md").writeText("# Alpha\n\ntext\n\n## Alpha two\n")
            File(notes, "夹/乙.md").writeText("# Beta\n\nthe needle is here\n")
        }
    }).around(compose)

    // The clock only moves when a test moves it, so nothing that animates keeps the rule from idling.
    @Before
    fun stopClock() {
        compose.mainClock.autoAdvance = false
        settle()
    }

    /** Lets the app run for [ms] of its clock, giving background file work time to finish. */
    private fun settle(ms: Long = 400) = repeat((ms / 100).toInt()) {
        Thread.sleep(15)
        compose.mainClock.advanceTimeBy(100)
    }

    private fun until(what: String, condition: () -> Boolean) {
        repeat(80) { if (condition()) return; settle(100) }
        throw AssertionError("timed out waiting for $what")
    }

    private fun text(value: String): SemanticsNodeInteraction {
        until(value) { compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(value)[0]
    }

    private fun gone(value: String) = until("no $value") { compose.onAllNodesWithText(value).fetchSemanticsNodes().isEmpty() }

    private fun tap(node: SemanticsNodeInteraction) {
        node.performClick()
        settle()
    }

    /** The text field drawn last: the dialog's or the search screen's, above the home pane's. */
    private fun field() = compose.onAllNodes(hasSetTextAction()).onLast()

    private fun clickText(value: String) = tap(text(value))

    private fun clickIcon(description: String) = tap(compose.onAllNodesWithContentDescription(description)[0])

    private fun openDrawer() = clickIcon("文件栏")

    /** Taps the scrim beside the drawer panel. */
    private fun closeDrawer() {
        compose.onRoot().performTouchInput { click(Offset(width - 4f, height / 2f)) }
        settle()
    }

    /** The menu button of tree row [row]; index 0 is the tree header's own. */
    private fun rowMenu(row: Int) = tap(compose.onAllNodesWithContentDescription("更多")[row])

    /** The outline in the drawer names the headings of the open note. */
    private fun outlineShows(heading: String) {
        openDrawer()
        clickIcon("大纲")
        text(heading)
        clickText("文件")
        closeDrawer()
    }

    /** Answers the picker the last launcher started with [uri]. */
    private fun answerPicker(uri: Uri) {
        settle()
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    private fun prefs() = context.getSharedPreferences("markdown_notes_prefs", Context.MODE_PRIVATE)

    private val home = "随手记 Markdown；也可以让 AI 帮你读、查、写。"

    @Test
    fun fileTreeOpensNotesFromTreeRecentAndTabs() {
        openDrawer()
        text("甲")
        gone("乙")
        clickText("夹")
        clickText("乙")
        gone(home)
        outlineShows("Beta")
        openDrawer()
        clickText("甲")
        outlineShows("Alpha two")
        // Closing the open tab shows the other one; closing that one leaves the home pane.
        clickIcon("关闭标签")
        outlineShows("Beta")
        clickIcon("关闭标签")
        text("最近打开")
        clickText("乙.md")
        outlineShows("Beta")
    }

    @Test
    fun treeDialogsCreateRenameAndDelete() {
        openDrawer()
        clickIcon("新建文件夹")
        field().performTextInput("资料")
        clickText("创建")
        text("资料")
        assertTrue(File(notes, "资料").isDirectory)
        clickIcon("新建笔记")
        field().performTextInput("计划")
        clickText("创建")
        until("new note") { File(notes, "计划.md").isFile }
        outlineShows("计划")
        // Rows: 夹, 资料, 甲, 计划 (folders first); rename 计划, the open note.
        openDrawer()
        rowMenu(4)
        clickText("重命名")
        field().performTextReplacement("方案")
        clickText("确定")
        text("方案")
        assertTrue(File(notes, "方案.md").isFile)
        rowMenu(4)
        clickText("删除")
        tap(compose.onAllNodesWithText("删除").onLast())
        gone("方案")
        assertTrue(!File(notes, "方案.md").exists())
        // The open note went with it, and no tab is left, so the home pane is back.
        closeDrawer()
        text(home)
    }

    @Test
    fun importsNoteAndImageAndExportsFolderZip() {
        val source = File(context.cacheDir, "导入.md").apply { writeText("# Imported\n\nbody\n") }
        openDrawer()
        rowMenu(0)
        clickText("导入 .md 文件")
        answerPicker(Uri.fromFile(source))
        outlineShows("Imported")

        val image = File(context.cacheDir, "pic.png")
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        openDrawer()
        rowMenu(1)
        clickText("复制 Markdown 图片到此文件夹")
        answerPicker(Uri.fromFile(image))
        until("image in folder") { File(notes, "夹").list()!!.any { it.endsWith(".png") } }

        val zip = File(context.cacheDir, "out.zip")
        rowMenu(1)
        clickText("导出文件夹及子级 Markdown")
        answerPicker(Uri.fromFile(zip))
        until("zip written") { zip.length() > 0 }
        val names = ZipFile(zip).use { file -> file.entries().toList().map { it.name } }
        assertTrue(names.toString(), "夹/乙.md" in names && "甲.md" !in names)
    }

    @Test
    fun imageViewerAndGlobalSearchOpenTheirTargets() {
        File(notes, "夹/图.png").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        openDrawer()
        clickText("夹")
        clickText("图")
        text("图.png")
        until("image shown") { compose.onAllNodesWithContentDescription("夹/图.png").fetchSemanticsNodes().isNotEmpty() }
        clickText("关闭")
        gone("图.png")

        closeDrawer()
        clickIcon("搜索")
        field().performTextInput("needle")
        clickText("the needle is here")
        gone("在你的笔记中查找")
        outlineShows("Beta")
    }

    @Test
    fun outlineJumpsAndLayoutSheetSetsSplit() {
        openDrawer()
        clickText("甲")
        openDrawer()
        clickIcon("大纲")
        clickText("Alpha two")
        gone("Alpha two")

        clickIcon("关闭标签")
        clickIcon("布局")
        text("编辑 / 预览布局")
        clickText("预览")
        until("split saved") { prefs().getFloat("editor_fraction", -1f) == 0f }
        clickText("关闭")
        gone("编辑 / 预览布局")
    }

    @Test
    fun repeatedWidgetRequestBringsItsScreenBack() {
        repeat(2) {
            openDrawer()
            clickText("甲")
            gone(home)
            compose.runOnUiThread {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                    compose.activity, Intent(context, MainActivity::class.java).putExtra("open_todo", true)
                )
            }
            settle()
            text(home)
        }
    }
}
