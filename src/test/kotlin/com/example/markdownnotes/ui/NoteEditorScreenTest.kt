package com.example.markdownnotes.ui

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream
import org.robolectric.annotation.GraphicsMode
import com.example.markdownnotes.MainActivity
import com.example.markdownnotes.ai.AiConfig
import com.example.markdownnotes.data.NoteRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Composes NoteEditorScreen as the host MarkdownNotesBoxContent does, on a real NoteRepository. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoteEditorScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = NoteRepository(app)
    private val changes = mutableListOf<String>()

    private var fraction = 1f

    private fun show(
        path: String, fraction: Float = 1f, query: String? = null, line: Int = 0, tabs: List<String> = listOf(path),
        wrap: Boolean = true, numbers: Boolean = true, background: String? = null, opacity: Float = 0.3f,
        highlight: Color = HighlightPalette[0],
    ) {
        val editorFraction = mutableFloatStateOf(fraction)
        this.fraction = fraction
        compose.activity.setContent {
            NoteEditorScreen(
                notePath = path,
                repository = repository,
                editorFraction = editorFraction.floatValue,
                minimapEnabled = true,
                syncScroll = true,
                editorWrap = wrap,
                showLineNumbers = numbers,
                backgroundImagePath = background,
                backgroundOpacity = opacity,
                highlightColor = highlight,
                openTabs = tabs,
                onSelectTab = { changes += "tab:$it" },
                onCloseTab = { changes += "close:$it" },
                initialSearchQuery = query,
                initialSearchLine = line,
                onEditorFractionChange = { editorFraction.floatValue = it; this.fraction = it },
                onOpenSidebar = {},
                onOpenLayout = {},
                onOpenSettings = {},
                onOpenAi = {},
                aiConfig = AiConfig(),
                reloadTick = 0,
                onAddSelectionToAi = { changes += "ai:${it.text}" },
                onOpenGlobalSearch = { changes += "search:$it" },
                onNoteChanged = { changes += "changed" },
                onNoteRenamed = { changes += "renamed:$it" },
                onNoteDeleted = { changes += "deleted" },
            )
        }
    }

    private fun note(path: String, text: String) = runBlocking { repository.save(path, text) }

    @Test
    fun openEditAndAutosave() {
        note("plan.md", "# Plan\n\nfirst")
        show("plan.md")
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("X")
        compose.onNodeWithText("保存中…").assertExists()
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitUntil(5_000) { runBlocking { repository.read("plan.md") } == "X# Plan\n\nfirst" }
        compose.waitUntil(5_000) { changes.contains("changed") }
        compose.onNodeWithText("已保存 · 10 字").assertExists()
    }

    @Test
    fun previewBesideEditorTicksCheckboxInSource() {
        note("todo.md", "# Todo\n\n- [ ] milk\n- [x] bread")
        show("todo.md", fraction = 0.5f)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("milk").fetchSemanticsNodes().isNotEmpty() }
        // The preview renders the heading without its marker while the editor keeps the source.
        compose.onNodeWithText("Todo").assertExists()
        compose.onNodeWithText("milk").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitUntil(5_000) { runBlocking { repository.read("todo.md") } == "# Todo\n\n- [x] milk\n- [x] bread" }
    }

    @Test
    fun findOpensAtTheHitOnTheGivenLineAndHandsOverToGlobalSearch() {
        note("pets.md", "cat\ndog\ncat and cat")
        show("pets.md", query = "cat", line = 3)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("2/3").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Next").performClick()
        compose.onNodeWithText("3/3").assertExists()
        compose.onNodeWithText("All").performClick()
        assertEquals(listOf("search:cat"), changes)
    }

    @Test
    fun topBarCollapsesAndExpandsAndTabsSelectAndClose() {
        note("a.md", "a")
        note("b.md", "b")
        show("a.md", tabs = listOf("a.md", "b.md"))
        compose.waitUntil(5_000) { compose.onAllNodesWithText("b").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("b").performSemanticsAction(SemanticsActions.OnClick)
        compose.onAllNodesWithContentDescription("关闭标签")[0].performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(listOf("tab:b.md", "close:a.md"), changes)
        compose.onNodeWithContentDescription("收起顶栏").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("下拉展开顶栏").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("下拉展开顶栏").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("收起顶栏").fetchSemanticsNodes().isNotEmpty() }
    }

    // The editor's text field; the search bar's field acts on Search.
    private val editor = hasSetTextAction() and hasImeAction(ImeAction.Default)

    private fun field() = compose.onNode(editor).fetchSemanticsNode()

    private fun waitForField() = compose.waitUntil(5_000) { compose.onAllNodes(editor).fetchSemanticsNodes().isNotEmpty() }

    // Draws the window and counts the pixels inside box that match.
    private fun count(box: Rect, match: (Color) -> Boolean): Int {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(image))
        var n = 0
        for (x in box.left.toInt() until box.right.toInt()) for (y in box.top.toInt() until box.bottom.toInt()) if (match(Color(image.getPixel(x, y)))) n++
        return n
    }

    @Test
    fun lineNumbersAndWrapFollowTheSettings() {
        note("long.md", "word ".repeat(60) + "\nb")
        val gutter = with(compose.density) { 46.dp.toPx() }
        show("long.md", wrap = true, numbers = true)
        waitForField()
        val root = compose.onRoot().fetchSemanticsNode().size.width
        assertTrue(field().size.width <= root)
        assertTrue(field().positionInRoot.x >= gutter)
        // The gutter shows the numbers: some of its pixels are dark text.
        val box = field().boundsInRoot.let { Rect(0f, it.top, gutter, it.top + 200f) }
        assertTrue(count(box) { it.red < 0.6f } > 0)
        show("long.md", wrap = false, numbers = false)
        waitForField()
        compose.waitUntil(5_000) { field().positionInRoot.x < gutter }
        assertTrue(field().size.width > root)
    }

    @Test
    fun draggingTheSplitHandleMovesTheSplit() {
        note("split.md", "# Split\n\ntext")
        show("split.md", fraction = 0.5f)
        waitForField()
        val bounds = field().boundsInRoot
        // The handle sits just right of the editor column, whose field ends 18dp before its edge.
        val x = bounds.right + with(compose.density) { 26.dp.toPx() }
        compose.onRoot().performTouchInput {
            down(Offset(x, bounds.center.y))
            repeat(10) { moveBy(Offset(12f, 0f)) }
            up()
        }
        compose.waitForIdle()
        assertTrue("fraction $fraction", fraction > 0.55f)
    }

    @Test
    fun backgroundImageShowsAtItsOpacityAndHitsTakeTheHighlightColour() {
        val red = File(app.filesDir, "bg.png")
        FileOutputStream(red).use { out ->
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        note("bg.md", "cat\ndog")
        val reddish = { c: Color -> c.red > 0.9f && c.green < 0.2f && c.blue < 0.2f }
        show("bg.md", background = red.path, opacity = 1f, query = "cat", highlight = HighlightPalette[2])
        waitForField()
        // Below the two lines of text nothing covers the background.
        val box = field().boundsInRoot.let { Rect(it.left, it.bottom + 20f, it.right, it.bottom + 60f) }
        assertTrue(count(box, reddish) > 0)
        // The search hit in the editor is drawn in the chosen highlight colour.
        val text = field().config[SemanticsProperties.EditableText]
        assertTrue(text.spanStyles.any { it.item.background == HighlightPalette[2].copy(alpha = 0.5f) && text.text.substring(it.start, it.end) == "cat" })
        show("bg.md", background = red.path, opacity = 0f)
        waitForField()
        compose.waitForIdle()
        assertEquals(0, count(box, reddish))
    }
}
