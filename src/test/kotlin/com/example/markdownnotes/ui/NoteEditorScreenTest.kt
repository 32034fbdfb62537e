/*
 * Robolectric UI tests that compose NoteEditorScreen inside MainActivity against a NoteRepository
 * on the app's own storage, plus MarkdownEditorField and SplitHandle on their own. Each test seeds
 * files with note(), composes with show(), drives the screen through the Compose test rule, then
 * checks saved file text, semantics, clipboard or window pixels. show() turns every callback into
 * a tagged string in the shared changes list, so tests can assert the exact order of callbacks.
 * reloadTick is Compose state that tests bump from outside composition, so each bump must be
 * followed by applied() before anything waits on its effect.
 */
package com.example.markdownnotes.ui

import android.app.Application
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.longClick
import org.robolectric.Shadows.shadowOf
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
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
import org.junit.Assert.assertFalse
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Composes NoteEditorScreen as the host MarkdownNotesBoxContent does, on a real NoteRepository. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoteEditorScreenTest {
    /**
     * Not annotated as a rule itself: it runs only as the inner link of the chain below, after
     * touch mode is set.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    // In touch mode nothing takes focus by itself, so a blinking cursor can't keep Compose busy.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // outerRule runs before around(compose), so touch mode is already on when MainActivity
        // launches.
        override fun before() = InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }).around(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = NoteRepository(app)
    /**
     * Filled in callback order by show(); several tests compare the whole list, so any extra
     * callback fires a failure there.
     */
    private val changes = mutableListOf<String>()
    /**
     * Read inside the setContent lambda, so incrementing it recomposes NoteEditorScreen with the
     * new reloadTick value.
     */
    private val reloadTick = mutableIntStateOf(0)

    /**
     * Each call replaces the activity's whole content, so calling it again with another path is
     * how a test leaves one note for another.
     */
    private fun show(
        path: String, fraction: Float = 1f, query: String? = null, line: Int = 0, tabs: List<String> = listOf(path),
        background: String? = null, opacity: Float = 0.3f,
        highlight: Color = HighlightPalette[0],
    ) {
        // Created fresh on every call and fed back through onEditorFractionChange, so a drag
        // changes the split but a later show() starts again from fraction.
        val editorFraction = mutableFloatStateOf(fraction)
        compose.activity.setContent {
            NoteEditorScreen(
                notePath = path,
                repository = repository,
                editorFraction = editorFraction.floatValue,
                minimapEnabled = true,
                syncScroll = true,
                editorWrap = true,
                showLineNumbers = true,
                backgroundImagePath = background,
                backgroundOpacity = opacity,
                highlightColor = highlight,
                openTabs = tabs,
                onSelectTab = { changes += "tab:$it" },
                onCloseTab = { changes += "close:$it" },
                initialSearchQuery = query,
                initialSearchLine = line,
                onEditorFractionChange = { editorFraction.floatValue = it },
                onOpenSidebar = {},
                onOpenLayout = {},
                onOpenSettings = {},
                onOpenAi = {},
                aiConfig = AiConfig(),
                reloadTick = reloadTick.intValue,
                onAddSelectionToAi = { changes += "ai:${it.text}" },
                onOpenGlobalSearch = { changes += "search:$it" },
                onNoteChanged = { changes += "changed" },
                onNoteRenamed = { changes += "renamed:$it" },
                onNoteDeleted = { changes += "deleted" },
            )
        }
    }

    /**
     * Blocks until the repository has written the text, so the note exists before the screen first
     * reads it.
     */
    private fun note(path: String, text: String) = runBlocking { repository.save(path, text) }

    @Test
    fun openEditAndAutosave() {
        note("plan.md", "# Plan\n\nfirst")
        show("plan.md")
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Text input lands at the start of the field, which is why the saved text below is "X#
        // Plan\n\nfirst".
        compose.onNode(hasSetTextAction()).performTextInput("X")
        // The status text appears straight after the edit, before the virtual clock moves, so the
        // save is still pending here.
        compose.onNodeWithText("保存中…").assertExists()
        // Advances the test's virtual clock so the delayed save can run; without it the file would
        // keep the old text.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitUntil(5_000) { runBlocking { repository.read("plan.md") } == "X# Plan\n\nfirst" }
        compose.waitUntil(5_000) { changes.contains("changed") }
        compose.onNodeWithText("已保存 · 10 字").assertExists()
    }

    @Test
    fun editsJustBeforeAReloadOrALeaveAreSaved() {
        note("a.md", "a")
        note("b.md", "b")
        show("a.md")
        waitForField()
        compose.onNode(editor).performTextInput("X")
        // Bumped while "X" is still unsaved; the waits below show the pending edit still reaches
        // disk as "Xa".
        reloadTick.intValue++
        applied()
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitUntil(5_000) { runBlocking { repository.read("a.md") } == "Xa" }
        compose.onNodeWithText("已保存 · 2 字").assertExists()
        // A reload that finds the file changed takes its text and shows it saved.
        compose.onNode(editor).performTextInput("Z")
        // The file changes on disk while "Z" is unsaved; after the reload the status counts 4, the
        // length of "disk", so the disk text wins over the typed Z.
        note("a.md", "disk")
        reloadTick.intValue++
        applied()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("已保存 · 4 字").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(editor).performTextInput("Y")
        // No clock advance here: leaving for b.md alone must save the pending "Y" edit, giving
        // "Ydisk".
        show("b.md")
        compose.waitUntil(5_000) { runBlocking { repository.read("a.md") } == "Ydisk" }
    }

    @Test
    fun toolbarFormattingUndoesFromTheMenu() {
        note("u.md", "word")
        show("u.md")
        waitForField()
        compose.onNodeWithText("粗体").performClick()
        // Waits because the formatted text reaches the field's semantics only after recomposition.
        compose.waitUntil(5_000) { field().config[SemanticsProperties.EditableText].text != "word" }
        compose.onNodeWithContentDescription("更多").performClick()
        // Undo is reached through the overflow menu, and must restore the exact text from before
        // the bold action.
        compose.onNodeWithText("Undo").performClick()
        compose.waitUntil(5_000) { field().config[SemanticsProperties.EditableText].text == "word" }
    }

    @Test
    fun previewBesideEditorTicksCheckboxInSource() {
        note("todo.md", "# Todo\n\n- [ ] milk\n- [x] bread")
        // A fraction of 0.5 shows the preview beside the editor, so "milk" here is the rendered
        // checkbox item, not source text.
        show("todo.md", fraction = 0.5f)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("milk").fetchSemanticsNodes().isNotEmpty() }
        // The preview renders the heading without its marker while the editor keeps the source.
        compose.onNodeWithText("Todo").assertExists()
        compose.onNodeWithText("milk").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        // Only the first item flips: "- [ ] milk" becomes "- [x] milk" while the already ticked
        // bread line stays as it was.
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
        // The list holds only the search hand-over, so opening and stepping through hits fired no
        // other callback.
        assertEquals(listOf("search:cat"), changes)
    }

    @Test
    fun topBarCollapsesAndExpandsAndTabsSelectAndClose() {
        note("a.md", "a")
        note("b.md", "b")
        show("a.md", tabs = listOf("a.md", "b.md"))
        // Showing a.md puts "a" in the editor, so the only "b" text is the second tab's label.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("b").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("b").performSemanticsAction(SemanticsActions.OnClick)
        // Index 0 is the first tab's close icon, which the asserted list confirms by recording
        // close:a.md.
        compose.onAllNodesWithContentDescription("关闭标签")[0].performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(listOf("tab:b.md", "close:a.md"), changes)
        compose.onNodeWithContentDescription("收起顶栏").performClick()
        // The collapsed bar shows its pull-down text in place of the collapse button; tapping it
        // brings that button back.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("下拉展开顶栏").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("下拉展开顶栏").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("收起顶栏").fetchSemanticsNodes().isNotEmpty() }
    }

    // The editor's text field; the search bar's field acts on Search.
    private val editor = hasSetTextAction() and hasImeAction(ImeAction.Default)

    /**
     * Throws if the editor isn't composed yet, so callers wait with waitForField first.
     */
    private fun field() = compose.onNode(editor).fetchSemanticsNode()

    private fun waitForField() = compose.waitUntil(5_000) { compose.onAllNodes(editor).fetchSemanticsNodes().isNotEmpty() }


    // Hands state written outside composition to Compose, as its global snapshot manager would; a
    // long test run can leave that manager's turn on the main looper lost.
    private fun applied() {
        Snapshot.sendApplyNotifications()
        // Waits for the recomposition and layout those notifications trigger, so assertions that
        // follow see the new state.
        compose.waitForIdle()
    }

    // Draws the window and counts the pixels inside box that match.
    private fun count(box: Rect, match: (Color) -> Boolean): Int {
        // Settles pending frames first, so the pixels match the latest state rather than an
        // earlier frame.
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        // Draws the whole decor view, so box is in root pixels and must lie inside the window, or
        // getPixel throws.
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(image))
        var n = 0
        // Edges are truncated to whole pixels; left and top are included, right and bottom
        // excluded.
        for (x in box.left.toInt() until box.right.toInt()) for (y in box.top.toInt() until box.bottom.toInt()) if (match(Color(image.getPixel(x, y)))) n++
        return n
    }

    @Test
    fun lineNumbersAndWrapFollowTheSettings() {
        // One line of 60 words, 300 characters, that can't fit 300 dp without wrapping, then a
        // short last line "b".
        val long = "word ".repeat(60) + "\nb"
        val wrap = mutableStateOf(true)
        val numbers = mutableStateOf(true)
        compose.activity.setContent {
            Box(Modifier.size(300.dp, 400.dp)) {
                MarkdownEditorField(
                    value = TextFieldValue(long), onValueChange = {}, searchQuery = null, highlightColor = Color.Yellow,
                    focusRequester = remember { FocusRequester() }, scrollState = rememberScrollState(), onFocused = {},
                    onFocusChanged = {}, wrap = wrap.value, showLineNumbers = numbers.value, modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // Width the test expects for the line number gutter, used both to find the field's left
        // edge and the strip to sample.
        val gutter = with(compose.density) { 46.dp.toPx() }
        val width = with(compose.density) { 300.dp.toPx() }
        compose.waitForIdle()
        assertTrue(field().size.width <= width)
        assertTrue(field().positionInRoot.x >= gutter)
        // The gutter numbers the last line beside its own row, below the wrapped first line.
        val lastRow = field().boundsInRoot.let { Rect(0f, it.bottom - 23f, gutter, it.bottom) }
        // A pixel whose red channel is below 0.9 is counted as ink, so a drawn number makes the
        // count positive.
        assertTrue(count(lastRow) { it.red < 0.9f } > 0)
        wrap.value = false
        numbers.value = false
        // The two state writes happen outside composition, so they need applied() before the
        // field's new layout is read.
        applied()
        assertTrue(field().positionInRoot.x < gutter)
        // With wrap off, the 300-character line makes the field wider than the 300 dp box.
        assertTrue(field().size.width > width)
    }

    @Test
    fun draggingTheSplitHandleMovesTheSplit() {
        val split = mutableFloatStateOf(0.5f)
        val dragging = mutableStateOf(false)
        compose.activity.setContent {
            // 316 dp leaves 16 dp for the handle after the 300 dp pane area, so at split 0.5 the
            // handle spans 150 to 166 dp.
            Row(Modifier.size(316.dp, 200.dp)) {
                Box(Modifier.width(300.dp * split.floatValue))
                SplitHandle(split.floatValue, with(LocalDensity.current) { 300.dp.toPx() }, dragging.value, { dragging.value = it }, { split.floatValue = it })
            }
        }
        // The middle of that 16 dp handle: 150 + 8 = 158 dp.
        val x = with(compose.density) { 158.dp.toPx() }
        compose.onRoot().performTouchInput {
            down(Offset(x, 100f))
            // Ten moves of 12 px make 120 px in all while the finger stays down.
            repeat(10) { moveBy(Offset(12f, 0f)) }
        }
        assertTrue(dragging.value)
        // Lets the drag's state writes reach composition before the finger lifts, so the up event
        // is handled with the dragged split in place.
        applied()
        compose.onRoot().performTouchInput { up() }
        assertFalse(dragging.value)
        // 120 px right on 300 px, less the touch slop, and no snap to an edge.
        assertTrue("split ${split.floatValue}", split.floatValue in 0.75f..0.9f)
    }

    @Test
    fun backgroundImageShowsAtItsOpacityAndHitsTakeTheHighlightColour() {
        // An 8 by 8 PNG filled with opaque red, later decoded as the editor's background.
        val red = File(app.filesDir, "bg.png")
        FileOutputStream(red).use { out ->
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        note("bg.md", "cat\ndog")
        // Accepts strong red only, so text, highlights and a plain background don't count.
        val reddish = { c: Color -> c.red > 0.9f && c.green < 0.2f && c.blue < 0.2f }
        show("bg.md", background = red.path, opacity = 1f, query = "cat", highlight = HighlightPalette[2])
        waitForField()
        // Below the two lines of text nothing covers the background.
        val box = field().boundsInRoot.let { Rect(it.left, it.bottom + 20f, it.right, it.bottom + 60f) }
        assertTrue(count(box, reddish) > 0)
        // The search hit in the editor is drawn in the chosen highlight colour.
        val text = field().config[SemanticsProperties.EditableText]
        // The span must cover exactly a "cat" and use the chosen palette entry at alpha 0.5, the
        // form the editor applies to hits.
        assertTrue(text.spanStyles.any { it.item.background == HighlightPalette[2].copy(alpha = 0.5f) && text.text.substring(it.start, it.end) == "cat" })
        // Same note and image but opacity 0 and no query, so the same band must show no red at
        // all.
        show("bg.md", background = red.path, opacity = 0f)
        waitForField()
        compose.waitForIdle()
        assertEquals(0, count(box, reddish))
    }

    @Test
    fun previewLongPressDraftsABlockCopiesAnImagePathAndBoxModeCopies() {
        val png = File(app.filesDir, "p.png")
        // A new ARGB_8888 bitmap is fully transparent, so this picture adds no colour of its own.
        FileOutputStream(png).use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        note("n.md", "# Title\n\n```\nx = 1\n```\n\n![pic](${png.path})")
        // An editor fraction of 0, so the test works on the rendered preview, where the image and
        // code block are found.
        show("n.md", fraction = 0f)
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("pic").fetchSemanticsNodes().isNotEmpty() }
        // Held beside the code, not on text, so no text selection starts.
        val code = compose.onNodeWithText("x = 1").fetchSemanticsNode().boundsInRoot
        // 40 dp right of the code text, inside the block but off its glyphs, so the long press
        // picks the whole block.
        compose.onRoot().performTouchInput { longClick(Offset(code.right + 40.dp.toPx(), code.center.y)) }
        compose.onNodeWithText("预览区 · n.md · ", substring = true).assertExists()
        compose.onNodeWithText("加入 AI 对话").performClick()
        // The drafted text is the block's content without its fences.
        assertEquals(listOf("ai:x = 1"), changes)
        compose.onNodeWithContentDescription("pic").performTouchInput { longClick() }
        // A long press on the image puts its file path, as written in the note, on the clipboard.
        assertEquals(png.path, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // Box-selection mode shows its actions over the preview; copy leaves the mode.
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("框选改写").performClick()
        compose.onNodeWithText("复制").performClick()
        // Once copy runs, box-selection mode ends and its copy action leaves the tree.
        compose.onAllNodesWithText("复制").assertCountEquals(0)
    }

    @Test
    fun htmlPreviewCopiesTheSelectedText() {
        note("page.html", "<p>hello</p>")
        // An .html note at fraction 0.5 puts a WebView in the preview, which the wait below finds
        // in the view tree.
        show("page.html", fraction = 0.5f)
        compose.waitUntil(5_000) { webView() != null }
        // Robolectric's WebView shadow keeps the object registered under that name; the test gets
        // it back untyped.
        val bridge = shadowOf(webView()).getJavascriptInterface("AndroidSelection")
        // Called by reflection because the object's type is only Any here, standing in for the
        // page's script reporting its selection.
        bridge.javaClass.getMethod("onText", String::class.java).invoke(bridge, "hello")
        // Runs work the bridge posted to the main looper, so the clipboard is written before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("hello", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    private fun webView(): WebView? {
        // Depth-first search of the view tree that returns the first WebView or null, so the
        // caller can poll until one appears.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(compose.activity.window.decorView)
    }
}
