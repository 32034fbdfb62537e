/*
 * Converts one string of inline Markdown, plus a small set of raw HTML tags, into a styled
 * AnnotatedString. The companion render is the entry point: it makes a fresh builder and one
 * renderer, then returns the finished string. The instance render scans for characters that can
 * open syntax and hands each one to tryInline. tryInline passes it to a helper that either appends
 * styled output and returns the index just after the construct, or returns null so that the
 * character is shown literally. Helpers that wrap nested text call render again with depth + 1,
 * and all plain output goes through appendHighlighted so that search matches get a background.
 */
package com.example.markdownnotes.ui.markdown

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

private val BOLD = SpanStyle(fontWeight = FontWeight.Bold)
private val ITALIC = SpanStyle(fontStyle = FontStyle.Italic)
private val STRIKE = SpanStyle(textDecoration = TextDecoration.LineThrough)

/** Styles one string of inline Markdown for the preview's text blocks. */
internal fun buildMarkdownInline(
    text: String,
    linkColor: Color,
    codeBackground: Color,
    codeColor: Color,
    highlightQuery: String?,
    highlightColor: Color,
): AnnotatedString = InlineRenderer.render(text, SpanStyle(), linkColor, codeBackground, codeColor, highlightQuery, highlightColor)

/** Renders inline Markdown and simple raw HTML into an [AnnotatedString.Builder]. */
private class InlineRenderer private constructor(
    private val builder: AnnotatedString.Builder,
    private val linkColor: Color,
    private val codeBackground: Color,
    private val codeColor: Color,
    private val highlightQuery: String?,
    private val highlightColor: Color,
) {

    /**
     * Characters that may start inline syntax; text between them is appended as one run. A lone
     * '~' is also listed, but only "~~" is handled, so a single tilde falls through to literal
     * text.
     */
    private val specialChars = charArrayOf('\\', '`', '*', '_', '~', '[', '!', '<')

    /**
     * Main loop: it copies plain text up to the next special character and lets tryInline consume
     * a construct. If nothing matches, it emits just that one character and resumes after it. For
     * "a*b*c" it emits "a", italic consumes "*b*" and returns 4, and then "c" is appended. Once
     * depth passes 8, the whole remainder is plain text, which bounds recursion on deeply nested
     * input.
     */
    fun render(text: String, base: SpanStyle, depth: Int = 0) {
        if (depth > 8) {
            appendPlain(text, 0, text.length, base)
            return
        }
        var i = 0
        while (i < text.length) {
            val idx = text.indexOfAny(specialChars, startIndex = i)
            if (idx < 0) {
                appendPlain(text, i, text.length, base)
                return
            }
            if (idx > i) appendPlain(text, i, idx, base)
            val consumed = tryInline(text, idx, base, depth)
            if (consumed == null) {
                appendPlain(text, idx, idx + 1, base)
                i = idx + 1
            } else {
                i = consumed
            }
        }
    }

    /**
     * Order matters: "~~", "**" and "__" are tested before the single-character italic branch, so
     * doubled markers become strikethrough or bold rather than nested italics.
     */
    private fun tryInline(text: String, idx: Int, base: SpanStyle, depth: Int): Int? {
        val c = text[idx]
        when {
            // Escape
            c == '\\' && idx + 1 < text.length && !text[idx + 1].isLetterOrDigit() -> {
                // "\*x" appends "*" literally and resumes at index 2. A trailing backslash has no
                // next character, and one before a letter or digit escapes nothing, so both fall
                // through to null and stay visible.
                appendPlain(text, idx + 1, idx + 2, base); return idx + 2
            }
            // Inline code (backticks) — newlines inside are shown as spaces
            c == '`' -> return codeSpan(text, idx, base)
            // Strikethrough
            text.startsWith("~~", idx) -> return emphasis(text, "~~", base.merge(STRIKE), idx, depth)
            // Bold
            text.startsWith("**", idx) -> return emphasis(text, "**", base.merge(BOLD), idx, depth)
            text.startsWith("__", idx) -> return emphasis(text, "__", base.merge(BOLD), idx, depth)
            // Italic
            c == '*' || c == '_' -> return italic(text, c, idx, base, depth)
            // Link
            c == '[' -> return link(text, idx, base, depth)
            // Image
            c == '!' && text.startsWith("![", idx) -> return image(text, idx, base)
            // Raw HTML (<strike>, <span style=...>, …)
            c == '<' -> return html(text, idx, base, depth)
        }
        // Reached for a single '~', a '!' not followed by '[', or a backslash at the end or before
        // a letter or digit.
        return null
    }

    // ---- Raw HTML ----

    private fun html(text: String, idx: Int, base: SpanStyle, depth: Int): Int? {
        // Without a closing '>', the '<' is treated as literal text.
        val gt = text.indexOf('>', idx + 1)
        if (gt < 0) return null
        val raw = text.substring(idx + 1, gt).trimEnd()
        // A closing tag with no matching opener is dropped silently.
        if (raw.startsWith("/")) return gt + 1 // stray closing tag
        // The tag name is lowercased, so "<B>" and "<b>" style the same.
        val name = raw.substringBefore(' ').substringBefore('/').lowercase()
        // A tag name follows '<' directly and holds only letters, digits and '-'. Anything else, as
        // in "a < b > c" or "<https://x.test>", is no tag, and the '<' is literal text.
        if (!name.matches(TAG_NAME)) return null

        // Void / self-contained tags
        when (name) {
            "br" -> { appendHighlighted("\n", base); return gt + 1 }
            "img" -> {
                // An img tag with a missing or blank alt falls back to a fixed label.
                val alt = attribute(raw, "alt").takeUnless { it.isNullOrBlank() } ?: "图片"
                appendHighlighted("🖼 $alt", base.merge(SpanStyle(color = linkColor, fontStyle = FontStyle.Italic)))
                return gt + 1
            }
        }

        // Finds the first "</name" after the opening tag, ignoring case. For "<b>x</b>", gt=2,
        // closeIdx=4, end=7, inner="x" and the method returns 8.
        val closeIdx = text.indexOf("</$name", gt + 1, ignoreCase = true)
        // The opening tag is skipped, and the text after it is then scanned normally by render.
        if (closeIdx < 0) return gt + 1 // unmatched opening tag: drop the tag itself
        val end = text.indexOf('>', closeIdx)
        if (end < 0) return null

        // Entities are decoded before the inner text is rendered again as Markdown; a decoded '<'
        // comes out escaped, so it shows literally.
        val inner = decodeEntities(text.substring(gt + 1, closeIdx))
        val style = htmlStyle(raw, name, base)
        // An anchor with an href becomes a clickable link in link styling. Without an href it
        // falls back to the computed tag style.
        if (name == "a") {
            val href = attribute(raw, "href")
            if (!href.isNullOrBlank()) {
                val linkStyle = base.merge(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
                val pushed = builder.pushLink(
                    LinkAnnotation.Url(url = href, styles = TextLinkStyles(style = linkStyle)),
                )
                // try/finally makes sure every push is popped even if rendering throws, so the
                // builder's style stack stays balanced.
                try {
                    render(inner, linkStyle, depth + 1)
                } finally {
                    builder.pop(pushed)
                }
            } else {
                val pushed = builder.pushStyle(style)
                try {
                    render(inner, style, depth + 1)
                } finally {
                    builder.pop(pushed)
                }
            }
        } else {
            val pushed = builder.pushStyle(style)
            try {
                render(inner, style, depth + 1)
            } finally {
                builder.pop(pushed)
            }
        }
        return end + 1
    }

    /**
     * Layers styles in a fixed order: tag default, then CSS weight and style, then CSS color and
     * background, and last the legacy color attribute. Because later merges override earlier ones,
     * the color attribute wins over a CSS color.
     */
    private fun htmlStyle(raw: String, name: String, base: SpanStyle): SpanStyle {
        var style = when (name) {
            "strong", "b" -> base.merge(BOLD)
            "em", "i" -> base.merge(ITALIC)
            "u", "ins" -> base.merge(SpanStyle(textDecoration = TextDecoration.Underline))
            "s", "strike", "del" -> base.merge(STRIKE)
            "code", "kbd" -> base.merge(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBackground, color = codeColor))
            else -> base
        }
        val css = attribute(raw, "style").orEmpty()
        // Bold is applied when font-weight appears together with "bold" or "700" anywhere in the
        // style string.
        if (css.contains("font-weight", ignoreCase = true) &&
            (css.contains("bold", ignoreCase = true) || css.contains("700"))
        ) style = style.merge(BOLD)
        if (css.contains("font-style", ignoreCase = true) && css.contains("italic", ignoreCase = true)) {
            style = style.merge(ITALIC)
        }
        colorFromCss(css, "color")?.let { style = style.merge(SpanStyle(color = it)) }
        colorFromCss(css, "background-color")?.let { style = style.merge(SpanStyle(background = it)) }
        attribute(raw, "color")?.let { parseColor(it)?.let { c -> style = style.merge(SpanStyle(color = c)) } }
        return style
    }

    private fun colorFromCss(css: String, property: String): Color? {
        // The property must follow the start of the string or a ';'. Looking up "color" in
        // "background-color:#fff; color:red" therefore skips the background part and yields "red".
        val m = Regex("(?:^|;)\\s*${Regex.escape(property)}\\s*:\\s*([^;]+)", RegexOption.IGNORE_CASE).find(css) ?: return null
        return parseColor(m.groupValues.getOrNull(1)?.trim() ?: return null)
    }

    private fun parseColor(value: String): Color? {
        val v = value.trim().removeSuffix(";").trim()
        if (v.isEmpty()) return null
        // android.graphics.Color.parseColor throws on unknown formats, and runCatching turns that
        // into null, so bad colors are ignored.
        return runCatching { Color(android.graphics.Color.parseColor(v)) }.getOrNull()
    }

    // ---- Attributes & entities ----

    private fun attribute(raw: String, name: String): String? {
        // Only quoted values are matched: group 1 holds double-quoted values and group 2
        // single-quoted ones. An unquoted value returns null.
        val m = Regex("\\b" + Regex.escape(name) + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", RegexOption.IGNORE_CASE).find(raw)
            ?: return null
        // A blank value is reported as null, the same as a missing attribute.
        return m.groupValues[1].ifBlank { m.groupValues[2] }.ifBlank { null }
    }

    /**
     * Minimal entity decoder so escaped sequences render as literal text. "&lt;" becomes a '<'
     * behind a backslash for render's escape, and "&amp;" is decoded last, so "&amp;lt;" shows as
     * "&lt;".
     */
    private fun decodeEntities(text: String): String = text
        .replace("&nbsp;", " ")
        .replace("&lt;", "\\<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&amp;", "&")

    // ---- Inline code ----

    private fun codeSpan(text: String, idx: Int, base: SpanStyle): Int? {
        // An empty pair "``" or a backtick with no partner returns null, so the backtick shows
        // literally.
        val end = text.indexOf('`', idx + 1)
        if (end <= idx + 1) return null
        // Content is not parsed again, so markers inside code stay literal, though search
        // highlighting still applies.
        val content = text.substring(idx + 1, end).replace('\n', ' ')
        val style = base.merge(
            SpanStyle(fontFamily = FontFamily.Monospace, background = codeBackground, color = codeColor),
        )
        appendHighlighted(content, style)
        return end + 1
    }

    // ---- Emphasis helpers ----

    private fun emphasis(text: String, marker: String, style: SpanStyle, idx: Int, depth: Int): Int? {
        // For "**hi**" with idx 0, the search starts at 2 and finds end=4, inner is "hi" and the
        // method returns 6. Adjacent markers like "****" give end == idx + 2 and are rejected.
        val end = text.indexOf(marker, startIndex = idx + marker.length)
        if (end <= idx + marker.length) return null
        val inner = text.substring(idx + marker.length, end)
        // Whitespace-only content between markers is not treated as emphasis.
        if (inner.isBlank()) return null
        val pushed = builder.pushStyle(style)
        try {
            render(inner, style, depth + 1)
        } finally {
            builder.pop(pushed)
        }
        return end + marker.length
    }

    private fun italic(text: String, marker: Char, idx: Int, base: SpanStyle, depth: Int): Int? {
        // Skip if the marker is followed by whitespace or is a mid-word underscore.
        if (idx + 1 >= text.length || text[idx + 1].isWhitespace()) return null
        // An underscore directly after a letter or digit, as in snake_case, is not an italic
        // opener.
        if (marker == '_' && idx > 0 && text[idx - 1].isLetterOrDigit()) return null
        val end = text.indexOf(marker, startIndex = idx + 1)
        if (end <= idx + 1) return null
        // Don't treat a doubled marker as closing single emphasis.
        if (end + 1 < text.length && text[end + 1] == marker) return null
        val inner = text.substring(idx + 1, end)
        if (inner.isBlank()) return null
        val style = base.merge(ITALIC)
        val pushed = builder.pushStyle(style)
        try {
            render(inner, style, depth + 1)
        } finally {
            builder.pop(pushed)
        }
        return end + 1
    }

    // ---- Links & images ----

    private fun link(text: String, idx: Int, base: SpanStyle, depth: Int): Int? {
        // [label](url)
        if (idx + 1 >= text.length) return null
        // If no ']' is found, indexOf returns -1, which fails this check.
        val close = text.indexOf(']', startIndex = idx + 1)
        if (close <= idx) return null
        // The ']' must be followed directly by '('. Otherwise the '[' is literal text.
        if (close + 1 >= text.length || text[close + 1] != '(') return null
        val urlEnd = text.indexOf(')', startIndex = close + 2)
        if (urlEnd < 0) return null
        val label = text.substring(idx + 1, close)
        val url = text.substring(close + 2, urlEnd).trim()
        // An empty or whitespace-only URL is not treated as a link.
        if (url.isEmpty()) return null

        val linkStyle = base.merge(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
        val annotation = LinkAnnotation.Url(
            url = url,
            styles = TextLinkStyles(style = linkStyle),
        )
        val pushed = builder.pushLink(annotation)
        try {
            // A blank label shows the URL itself as the link text.
            render(label.ifBlank { url }, linkStyle, depth + 1)
        } finally {
            builder.pop(pushed)
        }
        return urlEnd + 1
    }

    /**
     * The URL is read only to find the end of the construct, then discarded. Output is an icon
     * plus the alt text, or the fixed label when alt is blank.
     */
    private fun image(text: String, idx: Int, base: SpanStyle): Int? {
        // ![alt](url) — render as a styled placeholder (never fetches remote images).
        val close = text.indexOf(']', startIndex = idx + 2)
        if (close < 0) return null
        if (close + 1 >= text.length || text[close + 1] != '(') return null
        val urlEnd = text.indexOf(')', startIndex = close + 2)
        if (urlEnd < 0) return null
        val alt = text.substring(idx + 2, close).ifBlank { "图片" }
        val style = base.merge(SpanStyle(color = linkColor, fontStyle = FontStyle.Italic))
        appendHighlighted("🖼 $alt", style)
        return urlEnd + 1
    }

    // ---- Plain text + optional search highlighting ----

    private fun appendPlain(text: String, start: Int, end: Int, style: SpanStyle) {
        // An empty range appends nothing, so callers can pass zero-length slices.
        if (start >= end) return
        appendHighlighted(text.substring(start, end), style)
    }

    /**
     * Splits text around case-insensitive matches of the query. For "abcab" with query "ab", it
     * emits highlighted "ab", plain "c", then highlighted "ab". A null or empty query appends the
     * whole text in one style.
     */
    private fun appendHighlighted(text: String, style: SpanStyle) {
        val query = highlightQuery
        if (query.isNullOrEmpty() || text.isEmpty()) {
            val pushed = builder.pushStyle(style)
            try { builder.append(text) } finally { builder.pop(pushed) }
            return
        }
        var start = 0
        while (start < text.length) {
            val idx = text.indexOf(query, startIndex = start, ignoreCase = true)
            if (idx < 0) {
                val pushed = builder.pushStyle(style)
                try { builder.append(text.substring(start)) } finally { builder.pop(pushed) }
                return
            }
            if (idx > start) {
                val pushed = builder.pushStyle(style)
                try { builder.append(text.substring(start, idx)) } finally { builder.pop(pushed) }
            }
            // The highlight only adds a background, so the match keeps its bold, link or code
            // styling.
            val hlStyle = style.merge(SpanStyle(background = highlightColor))
            val hlPushed = builder.pushStyle(hlStyle)
            try { builder.append(text.substring(idx, idx + query.length)) } finally { builder.pop(hlPushed) }
            start = idx + query.length
        }
    }

    /**
     * Because the constructor is private, this is the only way to build a renderer. Each call gets
     * its own builder, so no state is carried between calls.
     */
    companion object {
        private val TAG_NAME = Regex("[a-z][a-z0-9-]*")

        fun render(
            text: String,
            baseStyle: SpanStyle,
            linkColor: Color,
            codeBackground: Color,
            codeColor: Color,
            highlightQuery: String? = null,
            highlightColor: Color = Color.Unspecified,
        ): AnnotatedString {
            val builder = AnnotatedString.Builder()
            InlineRenderer(
                builder = builder,
                linkColor = linkColor,
                codeBackground = codeBackground,
                codeColor = codeColor,
                highlightQuery = highlightQuery,
                highlightColor = highlightColor,
            ).render(text, baseStyle, depth = 0)
            return builder.toAnnotatedString()
        }
    }
}
