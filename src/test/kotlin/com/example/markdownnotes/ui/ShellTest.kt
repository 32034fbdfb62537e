package com.example.markdownnotes.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextRange
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.markdownnotes.MainActivity
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The shell's jobs through MainActivity, on a small library written before it starts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notes = File(app.filesDir, "notes")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
            File(notes, "夹").mkdirs()
            File(notes, "甲.md").writeText("# Alpha\n\ntext\n\n## Alpha two\n")
            File(notes, "夹/乙.md").writeText("# Beta\n\nneedle one\n\nneedle two\n")
        }
    }).around(compose)

    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /** Waits for [what]; on a timeout prints the screen's nodes. */
    private fun waitFor(what: () -> Boolean) = runCatching { compose.waitUntil(30_000) { compose.waitForIdle(); what() } }
        .onFailure { println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)) }.getOrThrow()
    private fun see(m: SemanticsMatcher) = waitFor { has(m) }
    private fun gone(m: SemanticsMatcher) = waitFor { !has(m) }
    private fun tap(m: SemanticsMatcher) = see(m).also { compose.onAllNodes(m).onFirst().performSemanticsAction(SemanticsActions.OnClick) }
    /** Taps the match drawn last, in the dialog or sheet above the rest. */
    private fun tapLast(m: SemanticsMatcher) = see(m).also { compose.onAllNodes(m).onLast().performSemanticsAction(SemanticsActions.OnClick) }
    private fun tapText(text: String) = tap(hasText(text) and hasClickAction())
    private fun tapIcon(description: String) = tap(hasContentDescription(description))

    /** The editor holding [text]: the open note. */
    private fun editor(text: String) = hasSetTextAction() and hasText(text, substring = true)

    /** A tab chip or a tree row named [name]. */
    private fun tab(name: String) = hasText(name) and hasClickAction()
    private fun row(name: String) = hasText(name) and hasAnyDescendant(hasContentDescription("更多"))

    private fun openDrawer() = if (has(hasContentDescription("文件栏"))) tapIcon("文件栏") else tapIcon("打开侧栏")

    /** Opens row [name]'s menu and picks [item]. */
    private fun rowMenu(name: String, item: String) {
        see(row(name))
        compose.onAllNodes(hasContentDescription("更多") and hasAnyAncestor(row(name))).onFirst().performClick()
        tapText(item)
    }

    /** Opens the tree header's menu and picks [item]. */
    private fun headerMenu(item: String) {
        compose.onAllNodesWithContentDescription("更多")[0].performSemanticsAction(SemanticsActions.OnClick)
        tapText(item)
    }

    /** The entry names of [zip], once the export writing it in the background has finished. */
    private fun zipNames(zip: File): List<String> {
        var names = emptyList<String>()
        waitFor { runCatching { names = ZipFile(zip).use { z -> z.entries().toList().map { it.name } } }.isSuccess }
        return names.sorted()
    }

    /** Types [text] into the dialog or screen drawn last and confirms with [confirm]. */
    private fun enter(text: String, confirm: String? = null) {
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
        confirm?.let { tapText(it) }
    }

    /** Answers the picker that the last launcher started with [uri]. */
    private fun answerPicker(uri: Uri) {
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun relaunch(vararg extras: String) = compose.runOnUiThread {
        // A copy of the launch intent, so the scenario still knows its activity.
        val intent = Intent(compose.activity.intent)
        extras.forEach { intent.putExtra(it, true) }
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
    }

    @Test
    fun fileTreeOpensNotesFromTreeRecentAndTabs() {
        openDrawer()
        see(row("甲"))
        assertFalse(has(row("乙")))
        tapText("夹")
        tapText("乙")
        see(editor("needle one"))
        openDrawer()
        tap(row("甲"))
        see(editor("## Alpha two"))
        tapText("乙")
        see(editor("needle one"))
        // Closing the open tab shows its neighbour; closing the last one leaves the home pane.
        compose.onAllNodesWithContentDescription("关闭标签")[0].performSemanticsAction(SemanticsActions.OnClick)
        see(editor("## Alpha two"))
        tapIcon("关闭标签")
        see(hasText("最近打开"))
        tapText("乙.md")
        see(editor("needle one"))
    }

    @Test
    fun treeDialogsCreateRenameAndDeleteAndTheTreeAndTabsFollow() {
        openDrawer()
        tapIcon("新建文件夹")
        enter("资料", "创建")
        see(row("资料"))
        assertTrue(File(notes, "资料").isDirectory)
        tapIcon("新建笔记")
        enter("计划", "创建")
        see(tab("计划"))
        assertTrue(File(notes, "计划.md").isFile)
        openDrawer()
        rowMenu("计划", "重命名")
        enter("方案", "确定")
        see(tab("方案"))
        assertFalse(has(tab("计划")))
        assertTrue(File(notes, "方案.md").isFile)
        openDrawer()
        rowMenu("方案", "删除")
        tapLast(hasText("删除") and hasClickAction())
        gone(row("方案"))
        assertFalse(File(notes, "方案.md").exists())
        // The open note went with it and no tab is left, so the home pane is back.
        see(hasContentDescription("文件栏"))
    }

    @Test
    fun importsANoteAndAnImageAndExportsAFolderAsZip() {
        val source = File(app.cacheDir, "in.md").apply { writeText("# Imported\n\nbody\n") }
        openDrawer()
        headerMenu("导入 .md 文件")
        answerPicker(Uri.fromFile(source))
        see(editor("# Imported"))
        assertEquals("# Imported\n\nbody\n", File(notes, "导入的笔记.md").readText())

        val image = File(app.cacheDir, "pic.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        openDrawer()
        rowMenu("夹", "复制 Markdown 图片到此文件夹")
        answerPicker(Uri.fromFile(image))
        see(row("image"))
        assertArrayEquals(byteArrayOf(1, 2, 3), File(notes, "夹/image.jpg").readBytes())

        val zip = File(app.cacheDir, "out.zip")
        rowMenu("夹", "导出文件夹及子级 Markdown")
        answerPicker(Uri.fromFile(zip))
        assertEquals(listOf("夹/image.jpg", "夹/乙.md"), zipNames(zip))
    }

    @Test
    fun theHeaderImportsAnImageAtTheTopAndExportsTheWholeLibrary() {
        val image = File(app.cacheDir, "pic.png").apply { writeBytes(byteArrayOf(4, 5)) }
        openDrawer()
        headerMenu("导入图片")
        answerPicker(Uri.fromFile(image))
        see(row("image"))
        assertArrayEquals(byteArrayOf(4, 5), File(notes, "image.jpg").readBytes())

        val zip = File(app.cacheDir, "library.zip")
        headerMenu("导出当前库 (.zip)")
        compose.waitForIdle()
        assertEquals("速记笔记库.zip", shadowOf(compose.activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE))
        answerPicker(Uri.fromFile(zip))
        assertEquals(listOf("image.jpg", "夹/乙.md", "甲.md"), zipNames(zip))
    }

    @Test
    fun imageViewerShowsATreeImageAndGlobalSearchOpensAHitAtItsLine() {
        File(notes, "夹/图.png").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        tapIcon("搜索")
        enter("needle")
        tapText("needle two")
        // The editor opens at the hit on line 5, the second of the two.
        see(hasText("2/2"))
        see(editor("needle one"))
        // The hit's folder was expanded on the way.
        openDrawer()
        tapText("图")
        see(hasText("图.png"))
        see(hasContentDescription("夹/图.png"))
        tapLast(hasText("关闭") and hasClickAction())
        gone(hasText("图.png"))
    }

    @Test
    fun outlineJumpsToAHeadingAndLayoutSheetSetsTheSplit() {
        openDrawer()
        tap(row("甲"))
        see(editor("## Alpha two"))
        openDrawer()
        tapIcon("大纲")
        tapText("Alpha two")
        // "## Alpha two" is the fifth line; the cursor goes to its start.
        waitFor {
            compose.onAllNodes(editor("## Alpha two")).fetchSemanticsNodes()
                .any { it.config[SemanticsProperties.TextSelectionRange] == TextRange(15) }
        }
        tapIcon("布局")
        tapLast(hasText("预览") and hasClickAction())
        waitFor { app.getSharedPreferences("markdown_notes_prefs", Context.MODE_PRIVATE).getFloat("editor_fraction", -1f) == 0f }
        tapLast(hasText("关闭") and hasClickAction())
        gone(hasText("编辑 / 预览布局"))
        // Preview only: the editor's field is gone, the rendered note stays.
        gone(hasSetTextAction() and hasText("## Alpha two", substring = true))
        see(hasText("Alpha two"))
    }

    @Test
    fun aWidgetRequestReachesItsScreenFromAnOpenNoteAndAgainWhenRepeated() {
        repeat(2) {
            openDrawer()
            tap(row("甲"))
            see(editor("## Alpha two"))
            relaunch("open_todo")
            see(hasText("还没有提示"))
            tapText("文件")
            see(hasContentDescription("文件栏"))
        }
        // A served request stays served: back from a note, the home pane shows itself.
        tapText("甲.md")
        see(editor("## Alpha two"))
        tapIcon("关闭标签")
        see(hasContentDescription("文件栏"))
        assertFalse(has(hasText("还没有提示")))
    }
}
