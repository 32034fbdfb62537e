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
class ShellTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val notes: File get() = File(context.filesDir, "notes")

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            File(notes, "夹").mkdirs()
            File(notes, "甲.md").writeText("# Alpha\n\ntext\n\n## Alpha two\n")
            File(notes, "夹/乙.md").writeText("# Beta\n\nthe needle is here\n")
        }
    }).around(compose)

    private fun text(value: String): SemanticsNodeInteraction {
        compose.waitUntil(5_000) { compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(value)[0]
    }

    private fun gone(value: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(value).fetchSemanticsNodes().isEmpty() }

    private fun openDrawer() = compose.onNodeWithContentDescription("文件栏").performClick()

    /** The menu button of tree row [row]; index 0 is the tree header's own. */
    private fun rowMenu(row: Int) = compose.onAllNodesWithContentDescription("更多")[row].performClick()

    /** The outline in the drawer names the headings of the open note. */
    private fun outlineShows(heading: String) {
        openDrawer()
        compose.onNodeWithContentDescription("大纲").performClick()
        text(heading)
        compose.onNodeWithText("文件").performClick()
        compose.onNodeWithContentDescription("关闭").performClick()
    }

    /** Answers the picker the last launcher started with [uri]. */
    private fun answerPicker(uri: Uri) {
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    private fun prefs() = context.getSharedPreferences("markdown_notes_prefs", Context.MODE_PRIVATE)

    @Test
    fun fileTreeOpensNotesFromTreeRecentAndTabs() {
        openDrawer()
        gone("乙")
        text("夹").performClick()
        text("乙").performClick()
        gone("随手记 Markdown；也可以让 AI 帮你读、查、写。")
        outlineShows("Beta")
        openDrawer()
        text("甲").performClick()
        outlineShows("Alpha two")
        // Closing the open tab shows the other one; closing that one leaves the home pane.
        compose.onAllNodesWithContentDescription("关闭标签")[0].performClick()
        compose.onAllNodesWithContentDescription("关闭标签")[0].performClick()
        text("最近打开")
        assertEquals(listOf("甲.md", "夹/乙.md"), prefs().getString("recent_notes", "")!!.lines())
        text("乙.md").performClick()
        outlineShows("Beta")
    }

    @Test
    fun treeDialogsCreateRenameAndDelete() {
        openDrawer()
        compose.onNodeWithContentDescription("新建文件夹").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("资料")
        compose.onNodeWithText("创建").performClick()
        text("资料")
        assertTrue(File(notes, "资料").isDirectory)
        compose.onNodeWithContentDescription("新建笔记").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("计划")
        compose.onNodeWithText("创建").performClick()
        gone("新建文件夹")
        assertTrue(File(notes, "计划.md").isFile)
        // Rows: 夹, 资料, 甲, 计划 (folders first); rename 计划, which is open in a tab.
        openDrawer()
        rowMenu(4)
        compose.onNodeWithText("重命名").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("方案")
        compose.onNodeWithText("确定").performClick()
        text("方案")
        assertTrue(File(notes, "方案.md").isFile)
        rowMenu(4)
        compose.onNodeWithText("删除").performClick()
        compose.onAllNodesWithText("删除")[1].performClick()
        gone("方案")
        assertTrue(!File(notes, "方案.md").exists())
        // The open note went with it, so the home pane is back.
        compose.onNodeWithContentDescription("关闭").performClick()
        text("随手记 Markdown；也可以让 AI 帮你读、查、写。")
    }

    @Test
    fun importsNoteAndImageAndExportsFolderZip() {
        val source = File(context.cacheDir, "导入.md").apply { writeText("# Imported\n\nbody\n") }
        openDrawer()
        rowMenu(0)
        compose.onNodeWithText("导入 .md 文件").performClick()
        answerPicker(Uri.fromFile(source))
        outlineShows("Imported")

        val image = File(context.cacheDir, "pic.png")
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        openDrawer()
        rowMenu(1)
        compose.onNodeWithText("复制 Markdown 图片到此文件夹").performClick()
        answerPicker(Uri.fromFile(image))
        compose.waitUntil(5_000) { File(notes, "夹").list()!!.any { it.endsWith(".png") } }

        val zip = File(context.cacheDir, "out.zip")
        rowMenu(1)
        compose.onNodeWithText("导出文件夹及子级 Markdown").performClick()
        answerPicker(Uri.fromFile(zip))
        compose.waitUntil(5_000) { zip.length() > 0 }
        val names = ZipFile(zip).use { file -> file.entries().toList().map { it.name } }
        assertTrue(names.toString(), "夹/乙.md" in names && "甲.md" !in names)
    }

    @Test
    fun imageViewerAndGlobalSearchOpenTheirTargets() {
        File(notes, "夹/图.png").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        openDrawer()
        text("夹").performClick()
        text("图").performClick()
        text("图.png")
        compose.onNodeWithContentDescription("夹/图.png").assertExists()
        compose.onNodeWithText("关闭").performClick()
        gone("图.png")

        compose.onNodeWithContentDescription("搜索").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("needle")
        text("the needle is here").performClick()
        gone("在你的笔记中查找")
        outlineShows("Beta")
    }

    @Test
    fun outlineJumpsAndLayoutSheetSetsSplit() {
        openDrawer()
        text("甲").performClick()
        openDrawer()
        compose.onNodeWithContentDescription("大纲").performClick()
        text("Alpha two").performClick()
        gone("Alpha two")

        compose.onAllNodesWithContentDescription("关闭标签")[0].performClick()
        compose.onNodeWithContentDescription("布局").performClick()
        text("编辑 / 预览布局")
        compose.onNodeWithText("预览").performClick()
        compose.waitUntil(5_000) { prefs().getFloat("editor_fraction", -1f) == 0f }
        compose.onNodeWithText("关闭").performClick()
        gone("编辑 / 预览布局")
    }

    @Test
    fun repeatedWidgetRequestBringsItsScreenBack() {
        repeat(2) {
            openDrawer()
            text("甲").performClick()
            gone("随手记 Markdown；也可以让 AI 帮你读、查、写。")
            compose.runOnUiThread {
                compose.activity.onNewIntent(Intent(context, MainActivity::class.java).putExtra("open_todo", true))
            }
            text("随手记 Markdown；也可以让 AI 帮你读、查、写。")
        }
    }
}
