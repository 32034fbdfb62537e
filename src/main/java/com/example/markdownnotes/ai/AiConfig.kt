/*
 * Holds the user's API key, base URL, model, search switch and history compaction threshold. save
 * writes every field to SharedPreferences, and load reads them back under the same keys. load
 * falls back to the defaults when a stored string is blank and clamps the threshold into range.
 * Both endpoints are built from the base URL after trimming whitespace and trailing slashes.
 */
package com.example.markdownnotes.ai

import android.content.SharedPreferences

/**
 * The user's API configuration, stored in [SharedPreferences].
 */
data class AiConfig(
    val apiKey: String = "",
    val baseUrl: String = DEFAULT_BASE_URL,
    val model: String = DEFAULT_MODEL,
    val searchEnabled: Boolean = true,
    /** Size at which conversation history gets compacted. */
    val compactionThreshold: Int = DEFAULT_COMPACTION_THRESHOLD,
) {
    /**
     * A fresh default config reports false, because apiKey starts empty.
     */
    val isConfigured: Boolean get() = apiKey.isNotBlank() && baseUrl.isNotBlank() && model.isNotBlank()

    fun chatEndpoint(): String = "${normalizedBase()}/chat/completions"

    fun searchEndpoint(): String {
        val base = normalizedBase()
        return if (base.endsWith("/v1")) "$base/tools/search" else "$base/v1/tools/search"
    }

    private fun normalizedBase(): String = baseUrl.trim().trimEnd('/')

    fun save(prefs: SharedPreferences) {
        // apply() commits asynchronously. The threshold is written unclamped, so load() may return
        // a different value from the one saved.
        prefs.edit()
            .putString(KEY_API_KEY, apiKey)
            .putString(KEY_BASE_URL, baseUrl)
            .putString(KEY_MODEL, model)
            .putBoolean(KEY_SEARCH_ENABLED, searchEnabled)
            .putInt(KEY_COMPACTION_THRESHOLD, compactionThreshold)
            .apply()
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://api.deepseek.com"
        const val DEFAULT_MODEL = "deepseek-flash"

        /** Default compaction threshold. */
        const val DEFAULT_COMPACTION_THRESHOLD = 900_000

        /** Highest compaction threshold accepted when loading. */
        const val MAX_COMPACTION_THRESHOLD = 1_000_000

        private const val KEY_API_KEY = "ai_api_key"
        private const val KEY_BASE_URL = "ai_base_url"
        private const val KEY_MODEL = "ai_model"
        private const val KEY_SEARCH_ENABLED = "ai_search_enabled"
        private const val KEY_COMPACTION_THRESHOLD = "ai_compaction_threshold"

        /**
         * A stored threshold of 10_000 loads as 50_000, and 2_000_000 loads as 1_000_000. A blank
         * stored base URL or model turns into its default, but the API key stays empty.
         */
        fun load(prefs: SharedPreferences): AiConfig = AiConfig(
            apiKey = prefs.getString(KEY_API_KEY, "").orEmpty(),
            baseUrl = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL).orEmpty()
                .ifBlank { DEFAULT_BASE_URL },
            model = prefs.getString(KEY_MODEL, DEFAULT_MODEL).orEmpty()
                .ifBlank { DEFAULT_MODEL },
            searchEnabled = prefs.getBoolean(KEY_SEARCH_ENABLED, true),
            compactionThreshold = prefs.getInt(
                KEY_COMPACTION_THRESHOLD,
                DEFAULT_COMPACTION_THRESHOLD,
            ).coerceIn(50_000, MAX_COMPACTION_THRESHOLD),
        )
    }
}
