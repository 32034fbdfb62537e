/*
 * One chat message as the app keeps it. toJson writes the storage form that ConversationStore
 * saves (role under its wire name), and fromJson reads it back leniently.
 */
package com.example.markdownnotes.ai

import org.json.JSONArray
import org.json.JSONObject

/**
 * A chat message. Assistant messages may carry [toolCalls]; tool results carry [toolCallId] and
 * [toolName]; user messages may carry [images], absolute paths of pictures in app storage.
 */
data class AiMessage(
    val role: AiRole,
    val content: String?,
    val toolCallId: String? = null,
    val toolName: String? = null,
    val toolCalls: List<AiToolCall> = emptyList(),
    val images: List<String> = emptyList(),
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("role", role.wire)
        put("content", content ?: JSONObject.NULL)
        toolCallId?.let { put("toolCallId", it) }
        toolName?.let { put("toolName", it) }
        if (toolCalls.isNotEmpty()) {
            put("toolCalls", JSONArray().apply {
                toolCalls.forEach {
                    put(JSONObject().put("id", it.id).put("name", it.name).put("arguments", it.arguments))
                }
            })
        }
        if (images.isNotEmpty()) put("images", JSONArray(images))
    }

    companion object {
        fun fromJson(json: JSONObject): AiMessage {
            val role = AiRole.entries.firstOrNull { it.wire == json.optString("role") } ?: AiRole.USER
            val calls = json.optJSONArray("toolCalls")
            val images = json.optJSONArray("images")
            return AiMessage(
                role = role,
                content = if (json.isNull("content")) null else json.optString("content"),
                toolCallId = if (json.isNull("toolCallId")) null else json.optString("toolCallId"),
                toolName = if (json.isNull("toolName")) null else json.optString("toolName"),
                toolCalls = (0 until (calls?.length() ?: 0)).mapNotNull { i ->
                    calls?.optJSONObject(i)?.let {
                        AiToolCall(it.optString("id"), it.optString("name"), it.optString("arguments"))
                    }
                },
                images = (0 until (images?.length() ?: 0)).mapNotNull { i ->
                    images?.optString(i)?.takeIf { it.isNotBlank() }
                },
            )
        }
    }
}
