/*
 * Turns stored chat messages into the OpenAI-compatible request shape. Assistant messages carry
 * optional tool calls, and tool results carry their call id. User messages with images become a
 * content array of a text part and base64 data URL parts. Images are read from disk each time a
 * message is serialised.
 */
package com.example.markdownnotes.ai

import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** 序列化一条消息为 OpenAI 兼容报文 JSON */
internal fun AiMessage.toWireJson(): JSONObject {
    val json = JSONObject()
    json.put("role", role.wire)
    when (role) {
        AiRole.ASSISTANT -> {
            // A null assistant content is sent as an explicit JSON null, not as an empty string.
            json.put("content", content ?: JSONObject.NULL)
            if (toolCalls.isNotEmpty()) {
                val arr = JSONArray()
                for (call in toolCalls) {
                    arr.put(
                        JSONObject().apply {
                            put("id", call.id)
                            put("type", "function")
                            put("function", JSONObject().apply {
                                put("name", call.name)
                                put("arguments", call.arguments)
                            })
                        },
                    )
                }
                json.put("tool_calls", arr)
            }
        }
        AiRole.TOOL -> {
            // A missing id or content becomes an empty string, so both keys are always present.
            json.put("tool_call_id", toolCallId ?: "")
            json.put("content", content ?: "")
        }
        else -> {
            // 有图片的 user 消息走 content 数组（OpenAI 视觉格式），
            // 文本、system、无图消息仍是字符串报文。
            if (role == AiRole.USER && images.isNotEmpty()) {
                val array = JSONArray()
                val text = content.orEmpty()
                if (text.isNotBlank()) {
                    array.put(JSONObject().put("type", "text").put("text", text))
                }
                for (path in images) {
                    // Images that can't be read, are empty or are too large are dropped without an
                    // error.
                    val dataUrl = imageDataUrl(path) ?: continue
                    array.put(
                        JSONObject()
                            .put("type", "image_url")
                            .put("image_url", JSONObject().put("url", dataUrl)),
                    )
                }
                // 图全读失败时降级为纯文本，不发出空 content 数组。
                if (array.length() > 0) json.put("content", array) else json.put("content", text)
            } else {
                json.put("content", content ?: "")
            }
        }
    }
    return json
}

/**
 * 图片文件读成 base64 data URL。单张上限 8MB 原始字节；
 * 读不了、为空或超限返回 null，由调用方跳过该图。
 */
private fun imageDataUrl(path: String): String? {
    return runCatching {
        val file = File(path)
        // This return leaves imageDataUrl itself, which works because runCatching is inline.
        if (!file.isFile) return null
        val bytes = file.readBytes()
        // The limit is 8 × 1024 × 1024 = 8,388,608 raw bytes. Every image gets the JPEG media type
        // whatever its actual format.
        if (bytes.isEmpty() || bytes.size > 8 * 1024 * 1024) return null
        "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }.getOrNull()
}
