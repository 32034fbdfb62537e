/*
 * Approximates token counts by summing per-character weights, then reuses that string estimate for
 * chat messages and tool specs.
 */
package com.example.markdownnotes.ai

/**
 * 极简的 token 估算器：CJK/全角字符记 1 token，字母数字记 0.3，空白记 0.1，其他记 0.5
 */
object TokenEstimator {
    fun estimate(text: String): Int {
        if (text.isEmpty()) return 0
        var tokens = 0.0
        for (c in text) {
            tokens += when {
                // These ranges are checked before isLetterOrDigit, so CJK ideographs, which are
                // letters, count 1.0 rather than 0.3.
                c.code in 0x4E00..0x9FFF ||   // 汉字
                c.code in 0x3000..0x30FF ||   // 日文
                c.code in 0xFF00..0xFFEF       // 全角
                 -> 1.0
                c.isLetterOrDigit() -> 0.3
                c.isWhitespace() -> 0.1
                else -> 0.5
            }
        }
        // Rounding up happens per string, so "ab" gives 0.6 and returns 1.
        return kotlin.math.ceil(tokens).toInt()
    }

    fun estimate(messages: List<AiMessage>): Int {
        var total = 0
        for (m in messages) {
            // 每条 message 固定加 4 token 开销
            total += 4
            // Null content adds nothing beyond the fixed overhead.
            total += estimate(m.content ?: "")
            for (tc in m.toolCalls) {
                total += estimate(tc.name)
                total += estimate(tc.arguments)
            }
        }
        return total
    }

    fun estimateTools(tools: List<AiToolSpec>): Int {
        // 工具名、描述和参数 schema 都计入
        return tools.sumOf {
            estimate(it.name) + estimate(it.description) + estimate(it.parameters.toString())
        }
    }
}
