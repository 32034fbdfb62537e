/*
 * Tests the note editor's logic by calling its top-level functions directly with plain Compose
 * state holders, without drawing the screen. Each function receives the same kinds of state the
 * screen owns: a nullable TextFieldValue holder, undo and redo lists, and dialog-open flags. A
 * test seeds that state, makes one call and reads the state back. Files go through a
 * NoteRepository on the Robolectric application. The AI rewrite talks to a StandInChatServer
 * started inside its test, and printing goes through a PrintManager built over a recording
 * service.
 */
package com.example.markdownnotes.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.print.IPrintDocumentAdapter
import android.print.IPrintManager
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.test.core.app.ApplicationProvider
import com.example.markdownnotes.ai.AiConfig
import com.example.markdownnotes.ai.DeepSeekClient
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.stubs.StandInChatServer
import com.example.markdownnotes.ui.markdown.parseMarkdown
import com.example.markdownnotes.util.findMatches
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The editor's jobs through the functions its screen, toolbar, menu and dialogs call. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoteEditorJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shared by the file tests: save, read, rename and delete all go through it.
     */
    private val repository = NoteRepository(app)

    /**
     * Cursor at start, or the range start to end when end is given.
     */
    private fun value(text: String, start: Int, end: Int = start) = TextFieldValue(text, TextRange(start, end))

    @Test
    fun syntaxColouringMarksHeadingsCodeAndSearchHits() {
        // The first argument is the search query "plan", followed by four colours.
        val t = MarkdownSyntaxTransformation("plan", Color.Yellow, Color.Red, Color.Blue, Color.Green)
            .filter(AnnotatedString("## Plan\nuse `x`"))
        val spans = t.text.spanStyles
        assertTrue(spans.any { it.start == 0 && it.end == 2 && it.item.color == Color.Red && it.item.fontWeight == FontWeight.Bold })
        // Offsets 3 to 7 are "Plan", so the search hit ignores case and is backed in Yellow.
        assertTrue(spans.any { it.start == 3 && it.end == 7 && it.item.background == Color.Yellow })
        // Offsets 12 to 15 are `x` with its backticks: the first line and its newline take 8
        // characters, and "use " takes four more.
        assertTrue(spans.any { it.start == 12 && it.end == 15 && it.item.color == Color.Green })
        // Only styles are added; the text, and so its offsets, stay unchanged.
        assertEquals("## Plan\nuse `x`", t.text.text)
    }

    /**
     * recordEdit pushes the previous value only when the text changes, and any new edit empties
     * redo. Trace: a, ab, a cursor move, then abc leaves undo holding a and ab.
     */
    @Test
    fun undoAndRedoFollowTextEditsOnly() {
        val undo = mutableStateListOf<TextFieldValue>()
        val redo = mutableStateListOf<TextFieldValue>()
        val editor = mutableStateOf<TextFieldValue?>(value("a", 1))
        recordEdit(undo, redo, editor, value("ab", 2))
        recordEdit(undo, redo, editor, value("ab", 0)) // a cursor move is not an edit
        recordEdit(undo, redo, editor, value("abc", 3))
        assertEquals(listOf("a", "ab"), undo.map { it.text })
        undoEdit(undo, redo, editor)
        undoEdit(undo, redo, editor)
        assertEquals("a", editor.value!!.text)
        // redoEdit takes the lists in the opposite order, redo first.
        redoEdit(redo, undo, editor)
        assertEquals("ab", editor.value!!.text)
        recordEdit(undo, redo, editor, value("abX", 3))
        assertTrue(redo.isEmpty())
    }

    @Test
    fun toolbarActionsEditTheTextAsLabelled() {
        assertEquals(MarkdownAction.entries.size, MarkdownAction.entries.map { it.label }.toSet().size)
        assertEquals("a **bc** d", applyMarkdownAction(value("a bc d", 2, 4), MarkdownAction.BOLD).text)
        assertEquals("*x*", applyMarkdownAction(value("x", 0, 1), MarkdownAction.ITALIC).text)
        assertEquals("~~x~~", applyMarkdownAction(value("x", 0, 1), MarkdownAction.STRIKE).text)
        // Offset 5 lies on the second line, so only "two" gets the heading mark; a second HEADING1
        // on that line removes it.
        val heading = applyMarkdownAction(value("one\ntwo", 5), MarkdownAction.HEADING1)
        assertEquals("one\n# two", heading.text)
        assertEquals("one\ntwo", applyMarkdownAction(heading, MarkdownAction.HEADING1).text)
        // The range 0..4 covers a, the empty line and b; the empty line gets no box.
        assertEquals("- [ ] a\n\n- [ ] b", applyMarkdownAction(value("a\n\nb", 0, 4), MarkdownAction.CHECK).text)
        assertEquals("1. a", applyMarkdownAction(value("a", 0), MarkdownAction.NUMBERED).text)
        assertEquals("> q", applyMarkdownAction(value("q", 0), MarkdownAction.QUOTE).text)
        val link = applyMarkdownAction(value("", 0), MarkdownAction.LINK)
        // With nothing selected, the placeholder text is inserted and selected; with a selection,
        // the selected text becomes the link text.
        assertEquals("[链接文字](https://)", link.text)
        assertEquals("链接文字", link.text.substring(link.selection.start, link.selection.end))
        assertEquals("[go](https://)", applyMarkdownAction(value("go", 0, 2), MarkdownAction.LINK).text)
        // At the end of the text, the divider gets a blank line before and after it.
        assertEquals("a\n\n---\n\n", applyMarkdownAction(value("a", 1), MarkdownAction.DIVIDER).text)
    }

    @Test
    fun pickedImageIsSavedAndInsertedAtTheCursor() = runBlocking {
        val source = File(app.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val editor = mutableStateOf<TextFieldValue?>(value("before\nafter", 6))
        var changed = false
        // Copies the file under images/ in the app's files folder and puts its Markdown at offset
        // 6, right after "before".
        pickImage(repository, Uri.fromFile(source), app, { changed = true }, editor)
        val text = editor.value!!.text
        val path = Regex("!\\[图片]\\((images/[^)]+)\\)").find(text)!!.groupValues[1]
        // Blank lines go on both sides of the image, and the newline that already followed the
        // cursor is absorbed rather than doubled.
        assertEquals("before\n\n![图片]($path)\n\nafter", text)
        assertArrayEquals(byteArrayOf(1, 2, 3), File(app.filesDir, path).readBytes())
        assertTrue(changed)
    }

    @Test
    fun tableEditorEditsTheTableUnderTheCursorAndInsertsNewOnes() {
        val text = "intro\n| A | B |\n| --- | --- |\n| 1 | 2 |\nend"
        // An offset in the body row finds the table; 1 and 3 are the zero-based lines of its
        // header and last row.
        val found = findMarkdownTable(text, text.indexOf("1 |"))!!
        assertEquals(MarkdownTableData(1, 3, listOf("A", "B"), listOf(listOf("1", "2"))), found)
        // Offset 2 lies in "intro", outside any table.
        assertNull(findMarkdownTable(text, 2))
        val headers = mutableStateOf(found.headers)
        val rows = mutableStateOf(found.rows)
        updateCell(rows, 0, 1, "9")
        // Widening to three columns gives the header "列3" and each row an empty cell.
        resizeColumns(headers, rows, 3)
        val undo = mutableStateListOf<TextFieldValue>()
        val redo = mutableStateListOf<TextFieldValue>()
        val editor = mutableStateOf<TextFieldValue?>(value(text, 20))
        val open = mutableStateOf(true)
        // Replaces the table's lines with the rebuilt Markdown, pushes the old text onto undo and
        // closes the dialog.
        tableApplyResult(undo, redo, editor, open, found.copy(headers = headers.value, rows = rows.value), buildMarkdown(headers, rows))
        assertEquals("intro\n| A | B | 列3 |\n| --- | --- | --- |\n| 1 | 9 |  |\nend", editor.value!!.text)
        assertFalse(open.value)
        assertEquals(text, undo.single().text)
        // A new table goes in before the cursor line.
        editor.value = value("a\nb", 2)
        // -1 for both lines marks a new table. Offset 2 is the start of "b", and the table goes in
        // before that line.
        tableApplyResult(undo, redo, editor, open, MarkdownTableData(-1, -1, listOf("H"), listOf(listOf("v"))), "| H |\n| --- |\n| v |")
        assertEquals("a\n| H |\n| --- |\n| v |\nb", editor.value!!.text)
    }

    @Test
    fun previewScrollMovesTheEditorToTheBlockStartLine() = runBlocking {
        val blocks = parseMarkdown("# A\n\none\n\n\n\n# B\n\ntwo")
        val scroll = ScrollState(0)
        // With a line height of 10, the scroll target is block 2's first source line times 10.
        EditorScrollCollector(blocks, 10f, scroll).emit(2)
        assertEquals(blocks[2].startLine * 10, scroll.value)
        // A value above 2 shows the position comes from source lines, counting blank ones, not
        // from the block index.
        assertTrue(blocks[2].startLine > 2)
        // A minimap seek to the end moves only the active editor when sync is off.
        seekTo("a\nb\nc\nd\ne", 10f, scroll, blocks, this, false, LazyListState(), mutableStateOf(Pane.EDITOR), 1f)
        // seekTo launches its scroll in the given scope, and yield lets it run. The result is 40 =
        // (5 lines − 1) × 10, the top of the last line.
        yield()
        assertEquals(40, scroll.value)
    }

    @Test
    fun turningTheScreenRequestsTheOtherOrientation() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        toggleOrientation(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun findStepsThroughHitsBothWaysAndSelectsThem() {
        val text = "cat dog cat bird cat"
        // The hits start at 0, 8 and 17.
        val hits = findMatches(text, "cat")
        val index = mutableIntStateOf(0)
        val editor = mutableStateOf<TextFieldValue?>(value(text, 0))
        // Stepping back from the first hit wraps around to the last one, 17..20; stepping forward
        // from the last wraps around to the first.
        goToMatch(hits, true, index, editor, FocusRequester(), -1)
        assertEquals(2, index.intValue)
        assertEquals(TextRange(17, 20), editor.value!!.selection)
        goToMatch(hits, true, index, editor, FocusRequester(), 1)
        assertEquals(0, index.intValue)
        assertEquals(TextRange(0, 3), editor.value!!.selection)
    }

    @Test
    fun magnifierButtonsMoveByLineKeepingTheColumnAndByCharacter() {
        var moved: TextFieldValue? = null
        val text = "abcd\nxy\nlonger"
        // "xy" is shorter than column 3, so the cursor stops at its end: 5 + 2 = 7.
        moveLine(0, text.split('\n'), 3, text, value(text, 3), { moved = it }, 1)
        assertEquals(TextRange(7), moved!!.selection)
        // One line down from column 2 gives 8 + 2 = 10 in "longer"; the earlier column 3 is not
        // restored.
        moveLine(1, text.split('\n'), 2, text, value(text, 7), { moved = it }, 1)
        assertEquals(TextRange(10), moved!!.selection)
        // Moving left from offset 0 stays at 0.
        moveCursor(0, text, value(text, 0), { moved = it }, -1)
        assertEquals(TextRange(0), moved!!.selection)
    }

    @Test
    fun exportWritesMarkdownAndPngAndSharesAndOpensThroughTheFileProvider() = runBlocking {
        val md = File(app.cacheDir, "out.md")
        exportText(app, Uri.fromFile(md), "# Title\n\nbody")
        assertEquals("# Title\n\nbody", md.readText())
        val png = File(app.cacheDir, "out.png")
        exportImage(app, "# Title\n\nbody", Uri.fromFile(png))
        // The first four bytes are the PNG file signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.readBytes().copyOf(4))
        val bitmap = NoteImageExporter.captureMarkdownBitmap(app, "# Title\n\nbody", "Title")
        assertEquals(1080, bitmap.width)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        NoteImageExporter.shareBitmap(activity, bitmap, "Title")
        // shareBitmap starts a chooser with the share intent inside it as EXTRA_INTENT. Its stream
        // Uri comes from the app's file provider and maps the cache's shared folder to /shared.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.example.markdownnotes.fileprovider", uri.authority)
        assertTrue(File(app.cacheDir, "shared/Title.png").length() > 0)
        assertEquals("/shared/Title.png", uri.path)
        repository.save("notes/plan.md", "x")
        // This intent is also wrapped. The viewed path ends with the repository's notes folder
        // followed by the relative path notes/plan.md.
        val view = AppFileIntents.openFileIntent(app, repository, "notes/plan.md").getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/markdown", view.type)
        assertEquals("com.example.markdownnotes.fileprovider", view.data!!.authority)
        assertTrue(view.data!!.path!!.endsWith("/notes/notes/plan.md"))
    }

    @Test
    fun renameAndDeleteReportToTheHostOnlyOnSuccess() = runBlocking {
        repository.save("old.md", "text")
        var renamed: String? = null
        // The new name has spaces around it; the returned path starts with "new", so they were
        // trimmed.
        renameNote(repository, "old.md", mutableStateOf(" new "), { renamed = it }, app)
        assertEquals("text", repository.read(renamed!!))
        assertTrue(renamed!!.startsWith("new"))
        var deleted = 0
        deleteNote(repository, renamed!!, { deleted++ }, app)
        // A path outside the repository fails, so the callback is not called and deleted stays 1.
        deleteNote(repository, "../outside.md", { deleted++ }, app)
        assertEquals(1, deleted)
        // A deleted note reads back as an empty string.
        assertEquals("", repository.read(renamed!!))
    }

    @Test
    fun checkboxToggleRewritesOnlyItsMarker() {
        val editor = mutableStateOf<TextFieldValue?>(value("- [ ] a [ ]\n  * [x] b", 3))
        // 0 and 1 pick the two task lines, and 5 picks none and changes nothing. The later "[ ]"
        // on the first line is left alone.
        toggleCheckItem(editor, 0, true)
        toggleCheckItem(editor, 1, false)
        toggleCheckItem(editor, 5, true)
        assertEquals("- [x] a [ ]\n  * [ ] b", editor.value!!.text)
    }

    @Test
    fun aiRewriteShowsTheDiffAndReplacesTheSelection() = runBlocking {
        val result = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        val loading = mutableStateOf(false)
        StandInChatServer(null).start().use { server ->
            val config = AiConfig(apiKey = "k", baseUrl = server.baseUrl)
            // coroutineScope waits for everything generate launched, so the request finishes
            // before the server closes.
            coroutineScope {
                generate(this, loading, error, result, DeepSeekClient(), "one\ntwo", config, mutableStateOf(REWRITE_MODES[1]))
            }
            val messages = server.chatRequests.single().getJSONArray("messages")
            // The chosen mode's instruction comes first in the messages.
            assertEquals(REWRITE_MODES[1].instruction, messages.getJSONObject(0).getString("content"))
        }
        assertNull(error.value)
        assertFalse(loading.value)
        // The echo turns the first line into "You said: one", so the diff shows one removed, the
        // echo added and "two" unchanged.
        assertEquals(
            listOf(DiffLine("one", DIFF_REMOVED), DiffLine("You said: one", DIFF_ADDED), DiffLine("two", DIFF_SAME)),
            diffLines("one\ntwo", result.value!!),
        )
        val undo = mutableStateListOf<TextFieldValue>()
        val editor = mutableStateOf<TextFieldValue?>(value("x one\ntwo y", 2, 9))
        val open = mutableStateOf(true)
        // Offsets 2 and 9 bound "one\ntwo" inside "x one\ntwo y"; only that range is replaced, and
        // the dialog closes.
        rewriteApplyResult(undo, mutableStateListOf(), editor, mutableIntStateOf(2), mutableIntStateOf(9), open, result.value!!)
        assertEquals("x You said: one\ntwo y", editor.value!!.text)
        assertFalse(open.value)
        // Box selection over the editor's second and third lines becomes an AI selection.
        val picked = selectionFromEditor("a\nb\nc\nd", ScrollState(0), 0f, 10f, "n.md", Rect(0f, 12f, 50f, 25f))!!
        assertEquals(AiSelection("n.md", 2, 3, "b\nc", "编辑区"), picked)
    }

    @Test
    fun printHandsThePrintManagerTheNoteAsADocument() {
        var handed: IPrintDocumentAdapter? = null
        var job: String? = null
        // Records the job name and the adapter that print receives, and returns no result.
        val service = object : IPrintManager.Default() {
            override fun print(name: String?, adapter: IPrintDocumentAdapter?, a: PrintAttributes?, p: String?, app: Int, user: Int): Bundle? {
                job = name
                handed = adapter
                return null
            }
        }
        // Printing starts from the editor's activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Hands a PrintManager built on that service to anyone asking this context for
        // PRINT_SERVICE; other services come from the activity.
        val context = object : ContextWrapper(activity) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.PRINT_SERVICE) PrintManager(activity, service, 0, 0) else super.getSystemService(name)
        }
        NotePrinting.print(context, "Plan", "# Plan\n\ntext")
        assertEquals("Plan", job)
        // The manager wraps the note's adapter; the print service then lays it out and writes it.
        val adapter = handed!!.javaClass.getDeclaredField("mDocumentAdapter").apply { isAccessible = true }.get(handed) as PrintDocumentAdapter
        val a4 = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("r", "r", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        var info: PrintDocumentInfo? = null
        adapter.onLayout(null, a4, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(i: PrintDocumentInfo, changed: Boolean) { info = i }
        }, null)
        // The document name is the job name with .pdf added.
        assertEquals("Plan.pdf", info!!.name)
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, info!!.contentType)
        // Robolectric has no native PDF writer, so the pages themselves are not drawn here.
    }
}
