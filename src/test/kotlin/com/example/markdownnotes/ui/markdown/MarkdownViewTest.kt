/*
 * Robolectric Compose tests for MarkdownView that read what it renders: visible text,
 * search-highlight spans, the task-toggle callback, images resolved from several kinds of source,
 * bitmap downsampling, and the HTML pages built for Mermaid and ECharts fences. Each test goes
 * through show(), which sets MaterialTheme content once; tests that need extra MarkdownView
 * parameters or an outer theme pass their own lambda. Image loading is asynchronous, so the image
 * test waits on semantics nodes before clicking.
 */
package com.example.markdownnotes.ui.markdown

import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.markdownnotes.createHostedComposeRule
import com.example.markdownnotes.ui.theme.LocalCustomCss
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MarkdownViewTest {

    @get:Rule
    val compose = createHostedComposeRule()

    /**
     * The lambda receives the markdown, so a test can wrap MarkdownView in other providers or pass
     * extra arguments without repeating setContent.
     */
    private fun show(markdown: String, view: @androidx.compose.runtime.Composable (String) -> Unit = { MarkdownView(it) }) =
        compose.setContent { MaterialTheme { view(markdown) } }

    @Test
    fun showsBlocksAndHighlightsTheSearchQuery() {
        // "hello" appears in the heading, the code block and the last paragraph, and the query is
        // upper case, so only the case-insensitive match in the paragraph is asserted as marked.
        show("# Hello title\n> quoted\n- item\n1. first\n```kotlin\nval hello = 1\n```\n| H |\n|---|\n| cell |\n\nSay **hello** there") {
            MarkdownView(it, highlightQuery = "HELLO", highlightColor = Color.Red)
        }
        // The fence's info string is shown in upper case, and the numbered marker "1." is a text
        // node of its own, apart from "first".
        listOf("Hello title", "quoted", "item", "1.", "KOTLIN", "val hello = 1", "H", "cell").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        val text = compose.onNodeWithText("Say hello there").fetchSemanticsNode().config[SemanticsProperties.Text].single()
        // A highlight is a span whose background is highlightColor at alpha 0.45, which keeps the
        // bold span of "hello" out of this filter.
        val marked = text.spanStyles.filter { it.item.background == Color.Red.copy(alpha = 0.45f) }
        // The bold markers are gone from the text, so "Say " takes offsets 0 to 3 and "hello"
        // spans 4 up to the exclusive end 9.
        assertEquals(listOf(4 to 9), marked.map { it.start to it.end })
        // Fenced code is shown without highlighting.
        val code = compose.onNodeWithText("val hello = 1").fetchSemanticsNode().config[SemanticsProperties.Text].single()
        assertTrue(code.spanStyles.isEmpty())
    }

    @Test
    fun anglesAroundPlainTextKeepTheText() {
        // The <b> tags are dropped and their content kept, while the bare comparison signs and the
        // bracketed link stay in the text as written.
        show("a < b and c > d, <https://example.com> <b>B</b>")
        compose.onNodeWithText("a < b and c > d, <https://example.com> B").assertExists()
    }

    @Test
    fun tappingATaskReportsItsLineAndNewState() {
        // Holds the last (source line, new checked state) the callback reported; null until a tap
        // happens.
        var toggled: Pair<Int, Boolean>? = null
        show("# List\n\n- [ ] buy milk\n  - [x] done") { MarkdownView(it, onToggleCheckItem = { line, checked -> toggled = line to checked }) }
        compose.onNodeWithText("buy milk").performClick()
        assertEquals(2 to true, toggled)
        compose.onNodeWithText("done").performClick()
        assertEquals(3 to false, toggled)
    }

    @Test
    fun imagesFromEachSourceLoadAndOpenFullScreen() {
        val context = compose.activity
        // Writes a 40 by 4 RGB PNG, creating parent folders first, and returns the same File so it
        // can be kept.
        fun png(file: File) = file.also {
            it.parentFile!!.mkdirs()
            ImageIO.write(BufferedImage(40, 4, BufferedImage.TYPE_INT_RGB), "png", it)
        }
        // The note's folder is libraries/work/notes/trips. "images/saved.png" exists only under
        // filesDir, and "shared/lib.png" only in a sibling folder of the note's folder, so each is
        // found outside imageBaseDir.
        val noteDir = File(context.filesDir, "libraries/work/notes/trips")
        png(File(noteDir, "here.png"))
        png(File(context.filesDir, "images/saved.png"))
        png(File(context.filesDir, "libraries/work/notes/shared/lib.png"))
        val absolute = png(File(context.cacheDir, "abs.png"))
        val viaUri = png(File(context.cacheDir, "uri.png"))
        val content = Uri.parse("content://com.example.markdownnotes.test/pic")
        // The shadow resolver answers the content URI with the bytes of the absolute-path file.
        shadowOf(context.contentResolver).registerInputStreamSupplier(content) { absolute.inputStream() }
        val sources = listOf(
            "here.png", "images/saved.png", "shared/lib.png", absolute.path, Uri.fromFile(viaUri).toString(), content.toString(),
        )
        // Image i gets the alt text img$i, so its content description identifies the source. Blank
        // lines keep each image a separate block, and missing.png comes last at index 6.
        val markdown = (sources + "missing.png").mapIndexed { i, src -> "![img$i]($src)" }.joinToString("\n\n")
        show(markdown) { MarkdownView(it, imageBaseDir = noteDir) }

        // Waits up to 60 seconds until every found image has a node and missing.png shows its
        // load-failure text instead.
        compose.waitUntil(60_000) {
            sources.indices.all { compose.onAllNodesWithContentDescription("img$it").fetchSemanticsNodes().isNotEmpty() } &&
                compose.onAllNodesWithText("图片无法加载：missing.png").fetchSemanticsNodes().isNotEmpty()
        }
        // img5 is the content URI image.
        compose.onNodeWithContentDescription("img5").performClick()
        // The full-screen dialog shows the same image a second time.
        compose.onAllNodesWithContentDescription("img5").assertCountEquals(2)
    }

    @Test
    fun largeImagesAreDownsampledAndMissingOnesGiveNull() {
        val context = compose.activity
        val big = File(context.cacheDir, "big.png")
        ImageIO.write(BufferedImage(4100, 2, BufferedImage.TYPE_INT_RGB), "png", big)
        val bitmap = loadMarkdownBitmap(context, MarkdownBlock.Image("", big.path, 0), null)!!
        // The 4100-pixel-wide source comes back at 1025 pixels, a quarter of its width.
        assertEquals(1025, bitmap.width)
        // A relative path that resolves to no file gives null rather than an exception.
        assertEquals(null, loadMarkdownBitmap(context, MarkdownBlock.Image("", "nowhere.png", 0), context.cacheDir))
    }

    @Test
    fun diagramBlocksBuildTheirPagesWithTheScriptAndCustomCss() {
        // The é makes the chart non-ASCII, so the Base64 check below covers its UTF-8 encoding.
        val chart = "{\"title\":{\"text\":\"é\"}}"
        // The "Mermaid" fence is capitalised and the "echarts" fence is not; both are still turned
        // into diagram pages.
        show("```Mermaid\ngraph TD; A-->B\n```\n\n```echarts\n$chart\n```") {
            MaterialTheme(colorScheme = darkColorScheme()) {
                CompositionLocalProvider(LocalCustomCss provides ".x{color:teal}") { MarkdownView(it) }
            }
        }
        compose.waitForIdle()
        // Walks the view tree depth-first and gathers every WebView under the given view.
        fun webViews(view: View): List<WebView> = when (view) {
            is WebView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
            else -> emptyList()
        }
        // The shadow records the last loadDataWithBaseURL call of each WebView, which carries the
        // page HTML and its base URL.
        val pages = webViews(compose.activity.window.decorView).map { shadowOf(it).lastLoadDataWithBaseURL }
        assertEquals(2, pages.size)
        val mermaid = pages.single { it.data.contains("mermaid.min.js") }
        val echarts = pages.single { it.data.contains("echarts.min.js") }
        for (page in pages) {
            // With the asset base URL, the script src paths below load from the app's assets.
            assertEquals("file:///android_asset/", page.baseUrl)
            assertTrue(page.data.contains("<style id=\"dsh-custom\">.x{color:teal}</style>"))
        }
        assertTrue(mermaid.data.contains("<script src=\"file:///android_asset/mermaid.min.js\"></script>"))
        // The diagram source is HTML-escaped inside the pre element, so "-->" appears as "--&gt;".
        assertTrue(mermaid.data.contains("<pre class=\"mermaid\">graph TD; A--&gt;B</pre>"))
        // The ECharts option JSON is embedded as NO_WRAP Base64 of its UTF-8 bytes, not as raw
        // text.
        assertTrue(echarts.data.contains(Base64.encodeToString(chart.toByteArray(), Base64.NO_WRAP)))
        // A dark theme gives both libraries their dark theme.
        assertTrue(mermaid.data.contains("theme: 'dark'"))
        assertTrue(echarts.data.contains("getElementById('chart'), 'dark'"))
        // The scripts the pages name are in the app's assets.
        for (name in listOf("mermaid.min.js", "echarts.min.js")) {
            // Checks that each named script holds more than 100,000 bytes, not only that the file
            // exists.
            assertTrue(compose.activity.assets.open(name).use { it.readBytes().size } > 100_000)
        }
    }
}
