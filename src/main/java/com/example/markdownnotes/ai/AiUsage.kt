/*
 * Carries token counts for one exchange and works out the prompt cache hit ratio each time it is
 * read.
 */
package com.example.markdownnotes.ai

/**
 * Token 用量。
 *
 * [cacheHitTokens] / [cacheMissTokens] 为 prompt 中缓存命中 / 未命中的部分。
 */
data class AiUsage(
    val promptTokens: Int = 0,
    val completionTokens: Int = 0,
    val cacheHitTokens: Int = 0,
    val cacheMissTokens: Int = 0,
) {
    /** 命中率（0..1）；没有任何缓存 token 数据时返回 null。 */
    val cacheHitRate: Float?
        get() {
            val total = cacheHitTokens + cacheMissTokens
            // For example, 30 hit and 70 missed tokens give 0.3.
            return if (total <= 0) null else cacheHitTokens.toFloat() / total
        }
}
