/*
 * Editor helpers that add or remove a prefix on every line touched by a text field's selection,
 * turn a note title into a usable filename, and score Markdown blocks by kind and text length.
 */
package com.example.markdownnotes.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.example.markdownnotes.ui.markdown.MarkdownBlock

private fun TextFieldValue.toggleLinePrefix(prefix: String): TextFieldValue {
    // 找到被选中文本所在行的首尾下标，逐行加上/去掉前缀
    val start = if (selection.min == 0) 0 else text.lastIndexOf('\n', selection.min - 1).let { if (it < 0) 0 else it + 1 }
    val end = text.indexOf('\n', selection.max).let { if (it < 0) text.length else it }
    val lines = text.substring(start, end).split('\n')
    // 全部已是前缀就移除，否则全部加上前缀；空行原样保留
    val allPrefixed = lines.filter { it.isNotBlank() }.let { it.isNotEmpty() && it.all { line -> line.startsWith(prefix) } }
    val replaced = lines.joinToString("\n") { line ->
        when {
            line.isBlank() -> line
            allPrefixed -> line.removePrefix(prefix)
            else -> prefix + line
        }
    }
    // The selection collapses to a caret at the end of the rewritten span.
    return copy(
        text = text.replaceRange(start, end, replaced),
        selection = TextRange(start + replaced.length)
    )
}

// 各系统文件名通用非法字符 + 反斜杠，统一替成下划线
fun sanitizeFileName(name: String): String {
    val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
    // A name that is blank after trimming falls back to a fixed default title.
    return if (cleaned.isBlank()) "未命名笔记" else cleaned
}

// 按块类型与文本长度估算块的相对权重
private fun blockWeight(block: MarkdownBlock): Float = when (block) {
    is MarkdownBlock.Heading -> 14f
    is MarkdownBlock.Bullet -> 6f + block.text.length
    is MarkdownBlock.Numbered -> 8f + block.text.length
    is MarkdownBlock.CheckItem -> 8f + block.text.length
    is MarkdownBlock.Quote -> block.text.length.coerceAtLeast(18).toFloat()
    is MarkdownBlock.Paragraph -> block.text.length.coerceAtLeast(18).toFloat()
    is MarkdownBlock.Code -> (block.code.length * 0.6f).coerceAtLeast(18f)
    is MarkdownBlock.Table -> 20f + block.rows.size * 20f
    is MarkdownBlock.Image -> 90f
    is MarkdownBlock.Divider -> 8f
}
