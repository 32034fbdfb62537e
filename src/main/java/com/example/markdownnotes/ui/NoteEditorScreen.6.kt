/*
 * Renders a monospace Markdown editor in which the text field, an optional line-number gutter and
 * a placeholder share one Box. Highlighting comes from a visual transformation chosen by the
 * search query, highlight color and theme brightness. The gutter has to know where each source
 * line starts vertically. Those positions come from the text field's own layout callback when it
 * matches the current line count, and otherwise from an estimate. The gutter Canvas does not
 * scroll, so it subtracts the field's vertical scroll offset itself.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text

/*
 * MarkdownEditorField: a monospace editor with syntax highlighting,
 * optional line numbers, and a placeholder.
 */
@Composable
private fun MarkdownEditorField(
        value: TextFieldValue,
        onValueChange: (TextFieldValue) -> Unit,
        searchQuery: String,
        highlightColor: Color,
        focusRequester: FocusRequester,
        scrollState: ScrollState,
        onFocused: () -> Unit,
        onFocusChanged: (Boolean) -> Unit,
        wrap: Boolean,
        showLineNumbers: Boolean,
        modifier: Modifier = Modifier
) {
        val colors = MaterialTheme.colorScheme
        // A background whose luminance is below one half counts as dark, and that picks the
        // darker-theme color set for headings, emphasis and links.
        val isDarkEditor = colors.background.luminance() < 0.5f
        // Texts longer than 60,000 characters get no syntax transformation at all, so large notes
        // are shown plain.
        val heavyDocument = value.text.length > 60_000
        val transformation =
                remember(searchQuery, highlightColor, isDarkEditor, heavyDocument) {
                        if (heavyDocument) {
                                VisualTransformation.None
                        } else {
                                MarkdownSyntaxTransformation(
                                        searchQuery = searchQuery,
                                        currentMatchColor = highlightColor.copy(alpha = 0.50f),
                                        headingColor = if (isDarkEditor) Color(0xFFFFB74D) else Color(0xFF1565C0),
                                        emphasisColor = if (isDarkEditor) Color(0xFF80CBC4) else Color(0xFF00695C),
                                        linkColor = if (isDarkEditor) Color(0xFFCE93D8) else Color(0xFF6A1B9A)
                                )
                        }
                }
        val horizontalScroll = rememberScrollState()
        val density = LocalDensity.current
        // This has to equal the 23.sp lineHeight in both measureStyle and the field's textStyle,
        // because fixed-height estimates multiply a line index by it.
        val lineHeightPx = with(density) { 23.sp.toPx() }
        val measurer = rememberTextMeasurer()
        // Mirrors the field's font size, family and line height so separately measured lines wrap
        // and stack as they do in the field.
        val measureStyle = TextStyle(fontSize = 15.sp, fontFamily = FontFamily.Monospace, lineHeight = 23.sp)
        // Pixel width of the text field, written by onSizeChanged and used as the wrap width for
        // fallback measurement. It stays 0 until the first size pass.
        var textWidth by remember { mutableStateOf(0) }
        // Exact per-source-line tops taken from the field's last text layout. They may lag one
        // layout behind the current text.
        var layoutLineTops by remember { mutableStateOf<List<Float>>(emptyList()) }
        // Estimated tops used until layoutLineTops matches the text. Each entry is the top of one
        // source line (split on newline), not of one visual row.
        val fallbackLineTops = remember(value.text, textWidth, wrap, lineHeightPx) {
                val lines = value.text.split('\n')
                // With wrapping on and a known width, each line is measured alone at that width
                // and the heights are summed. For example, rows of 23, 46 and 23 px give tops 0,
                // 23 and 69.
                if (wrap && textWidth > 0) {
                        var top = 0f
                        lines.map { line ->
                                val start = top
                                val measured = measurer.measure(
                                        text = AnnotatedString(line.ifEmpty { " " }),
                                        style = measureStyle,
                                        constraints = Constraints(maxWidth = textWidth)
                                )
                                top += measured.size.height
                                start
                        }
                } else {
                        lines.indices.map { index -> index * lineHeightPx }
                }
        }
        // Layout tops are used only when their count equals newlines plus one. For example, after
        // typing a newline into "a\nb" the count becomes 3 while the old list has 2, so the
        // estimate is used until the next layout callback.
        val lineTops = if (layoutLineTops.size == value.text.count { it == '\n' } + 1) layoutLineTops else fallbackLineTops

        Box(
                modifier = modifier.padding(horizontal = 0.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
        ) {
                Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                ) {
                        if (showLineNumbers) {
                                val numberStyle = TextStyle(
                                        color = colors.onSurfaceVariant.copy(alpha = 0.65f),
                                        fontSize = 11.sp,
                                        fontFamily = FontFamily.Monospace
                                )
                                // Builds the gutter's draw lambda again whenever the text, tops,
                                // scroll state, row height, measurer or style changes.
                                val drawLineNumbers: DrawScope.() -> Unit = remember(value, lineTops, scrollState, lineHeightPx, measurer, numberStyle) {
                                        {
                                                // Draws each line number next to its line, following the vertical scroll.
                                                val totalLines = value.text.count { it == '\n' } + 1
                                                // Reading scrollState.value inside the draw lambda
                                                // keeps the numbers aligned with the text field's
                                                // vertical scroll.
                                                val scrollOffset = scrollState.value.toFloat()
                                                for (lineIndex in 0 until totalLines) {
                                                        val top = lineTops.getOrElse(lineIndex) { lineIndex * lineHeightPx }
                                                        // The next line's top marks the bottom of this one.
                                                        // For the last line, or a missing entry, it falls
                                                        // back to one fixed row below.
                                                        val bottom = lineTops.getOrElse(lineIndex + 1) { (lineIndex + 1) * lineHeightPx }
                                                        // Shifts into gutter coordinates and never places a
                                                        // label higher than one row above the top edge.
                                                        val clampedTop = (top - scrollOffset).coerceAtLeast(-lineHeightPx)
                                                        // Tops only increase with the line index, so once a
                                                        // label would start below the canvas no later line
                                                        // can be visible.
                                                        if (clampedTop > size.height) break
                                                        val label = measurer.measure(text = AnnotatedString((lineIndex + 1).toString()), style = numberStyle)
                                                        // The number's right edge sits at 44dp inside the
                                                        // 46dp gutter. It is centered vertically across the
                                                        // whole span of its source line, so a line wrapped
                                                        // over 46 px with a 14 px label is drawn 16 px below
                                                        // its top.
                                                        drawText(label, topLeft = Offset(44.dp.toPx() - label.size.width, clampedTop + ((bottom - top) - label.size.height) / 2f))
                                                }
                                        }
                                }
                                Canvas(modifier = Modifier.width(46.dp).fillMaxHeight(), onDraw = drawLineNumbers)
                        }
                        // Takes all width left after the gutter. Its padding shifts the field but
                        // not the gutter, whose tops are read from the field's own layout.
                        Box(
                                modifier = Modifier.weight(1f).fillMaxHeight().padding(start = 6.dp, end = 18.dp)
                        ) {
                                BasicTextField(
                                        value = value,
                                        onValueChange = onValueChange,
                                        modifier =
                                                Modifier
                                                        .fillMaxWidth()
                                                        .onSizeChanged { textWidth = it.width }
                                                        .then(if (wrap) Modifier else Modifier.horizontalScroll(horizontalScroll))
                                                        .verticalScroll(scrollState)
                                                        .focusRequester(focusRequester)
                                                        .onFocusChanged {
                                                                // onFocused runs only when focus is gained, and
                                                                // always before onFocusChanged, which gets both
                                                                // gains and losses.
                                                                if (it.isFocused) {
                                                                        onFocused()
                                                                }
                                                                onFocusChanged(it.isFocused)
                                                        },
                                        textStyle = TextStyle(color = colors.onSurface, fontSize = 15.sp, fontFamily = FontFamily.Monospace, lineHeight = 23.sp),
                                        visualTransformation = transformation,
                                        onTextLayout = remember(value) {
                                                { layout: TextLayoutResult ->
                                                        // Offsets where each source line starts
                                                        val starts = mutableListOf(0)
                                                        // Records the character offset after each newline,
                                                        // giving the start offset of every source line. A
                                                        // trailing newline adds a start equal to the text
                                                        // length.
                                                        value.text.forEachIndexed { index, char ->
                                                                if (char == '\n') starts.add(index + 1)
                                                        }
                                                        // Maps each line start to the top of the layout row
                                                        // that contains it, giving one top per source line
                                                        // even when lines wrap.
                                                        val tops = starts.map { offset -> layout.getLineTop(layout.getLineForOffset(offset)) }
                                                        // Writes state only when the tops differ from those
                                                        // already stored.
                                                        if (tops != layoutLineTops) layoutLineTops = tops
                                                }
                                        },
                                        cursorBrush = SolidColor(colors.primary)
                                )
                                // The placeholder is drawn over the empty field at the same
                                // top-left position and disappears with the first character.
                                if (value.text.isEmpty()) {
                                        Text(
                                                text = tr("开始写 Markdown…"),
                                                style = TextStyle(color = colors.onSurfaceVariant.copy(alpha = 0.6f), fontSize = 15.sp, fontFamily = FontFamily.Monospace)
                                        )
                                }
                        }
                }
        }
}
