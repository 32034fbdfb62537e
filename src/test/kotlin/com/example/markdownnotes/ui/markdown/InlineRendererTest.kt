/*
 * Checks buildMarkdownInline, which turns one line of Markdown with some inline HTML into an
 * AnnotatedString. The markers leave the text and come back as span styles and link annotations.
 * An optional query adds highlight spans. Each colour passed in is distinct, so a span's colour or
 * background shows where it came from.
 */
package com.example.markdownnotes.ui.markdown

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InlineRendererTest {

    private val link = Color(0xFF0000FF)
    private val codeBg = Color(0xFFEEEEEE)
    private val codeFg = Color(0xFF333333)
    private val mark = Color(0xFFFFFF00)

    private fun render(text: String, query: String? = null) =
        buildMarkdownInline(text, link, codeBg, codeFg, query, mark)

    /** The styles covering the first occurrence of [part], merged in order. */
    private fun AnnotatedString.styleOf(part: String): SpanStyle {
        val start = text.indexOf(part)
        return spanStyles.filter { it.start <= start && it.end >= start + part.length }
            .fold(SpanStyle()) { acc, range -> acc.merge(range.item) }
    }

    @Test
    fun markdownAndHtmlBecomeSpans() {
        val s = render(
            "**B** *I* _U_ ~~S~~ `C*` [L](https://l.test) x<br>y <b>HB</b> " +
                "<span style=\"background-color:#00ff00; color:#ff0000\">RED</span> <em>&quot;E&amp;&nbsp;1&lt;2&quot;</em> a_b_c \\*",
        )
        // Markers are stripped, <br> becomes a newline, entities are decoded (&nbsp; to a space)
        // and the backslash before * is dropped.
        assertEquals("B I U S C* L x\ny HB RED \"E& 1<2\" a_b_c *", s.text)
        assertEquals(FontWeight.Bold, s.styleOf("B").fontWeight)
        assertEquals(FontStyle.Italic, s.styleOf("I").fontStyle)
        assertEquals(FontStyle.Italic, s.styleOf("U").fontStyle)
        assertEquals(TextDecoration.LineThrough, s.styleOf("S").textDecoration)
        s.styleOf("C*").let {
            assertEquals(FontFamily.Monospace, it.fontFamily)
            assertEquals(codeBg, it.background)
            assertEquals(codeFg, it.color)
        }
        // The link is looked up over the one character "L". Its style colour is the link colour
        // passed to the renderer.
        val url = s.getLinkAnnotations(s.text.indexOf("L"), s.text.indexOf("L") + 1).single().item
        assertEquals("https://l.test", (url as LinkAnnotation.Url).url)
        assertEquals(link, url.styles?.style?.color)
        assertEquals(FontWeight.Bold, s.styleOf("HB").fontWeight)
        // The span's inline CSS gives both colours, read from hex as opaque colours.
        s.styleOf("RED").let {
            assertEquals(Color(0xFFFF0000), it.color)
            assertEquals(Color(0xFF00FF00), it.background)
        }
        assertEquals(FontStyle.Italic, s.styleOf("E&").fontStyle)
        // Mid-word underscores and an escaped marker stay plain.
        assertNull(s.styleOf("a_b_c").fontStyle)
        assertNull(s.styleOf(" *").fontWeight)
    }

    @Test
    fun unclosedMarkersStayLiteralAndQueriesHighlightInsideStyles() {
        // Markers with no closing partner are kept as literal text, character for character.
        assertEquals("**a ~c [d](e <f ``", render("**a ~c [d](e <f ``").text)
        // An anchor with an href is a link; an unknown tag and a stray closing tag are dropped.
        val a = render("<a href='https://a.test'>A</a> <x>X</x> </i>")
        assertEquals("A X ", a.text)
        assertEquals("https://a.test", (a.getLinkAnnotations(0, 1).single().item as LinkAnnotation.Url).url)

        // The query matches without regard to case: "FOO" marks "Foo" at 0..3 and the bold "foo"
        // at 4..7. Highlight spans are picked out by their mark background.
        val s = render("Foo **foo** bar", query = "FOO")
        val marked = s.spanStyles.filter { it.item.background == mark }.map { it.start to it.end }
        assertEquals(listOf(0 to 3, 4 to 7), marked)
        assertEquals(FontWeight.Bold, s.styleOf("foo").fontWeight)
    }
}
