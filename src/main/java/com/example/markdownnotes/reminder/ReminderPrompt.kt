/*
 * Holds one reminder prompt, which links its text to a template by id, and converts it to and from
 * a JSONObject for storage; when a key is missing, fromJson falls back to a default.
 */
package com.example.markdownnotes.reminder

import java.util.UUID

import org.json.JSONObject

data class ReminderPrompt(
    val id: String = UUID.randomUUID().toString(),
    val templateId: String,
    val content: String,
    val enabled: Boolean = true
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("templateId", templateId)
        put("content", content)
        put("enabled", enabled)
    }

    companion object {
        /**
         * A blank or missing id gets a new random UUID, so each read of an id-less record gives a
         * different id.
         */
        fun fromJson(json: JSONObject): ReminderPrompt {
            return ReminderPrompt(
                id = json.optString("id").ifBlank { UUID.randomUUID().toString() },
                templateId = json.optString("templateId"),
                content = json.optString("content"),
                enabled = json.optBoolean("enabled", true)
            )
        }
    }
}
