/*
 * Turns stored chat messages into the OpenAI-compatible request shape. Assistant messages carry
 * optional tool calls, and tool results carry their call id. User messages with images become a
 * content array of a text part and base64 data URL parts. Images are read from disk each time a
 * message is serialised. DeepSeekClient posts them with plain HttpURLConnection: a streamed chat
 * with tools, one-shot completions for summaries and rewrites, and the search tool endpoint.
 */
package com.example.markdownnotes.ai

import android.util.Base64
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A finished streamed reply: the assistant message with its tool calls, and the token usage. */
data class AiChatResult(val message: AiMessage, val usage: AiUsage)

/** One web search hit. */
data class AiSearchResult(val title: String, val url: String, val summary: String)

/**
 * Client for an OpenAI-compatible chat API at [AiConfig.baseUrl]. Every call does its network work
 * on the IO dispatcher; HTTP, protocol and network failures become [AiException].
 */
class DeepSeekClient {

    /**
     * Streams one chat completion. Each text piece goes to [onDelta] on the caller's dispatcher,
     * tool call pieces are joined by their index, and the usage comes from the final chunk.
     */
    suspend fun chatStream(
        messages: List<AiMessage>,
        tools: List<AiToolSpec>,
        config: AiConfig,
        onDelta: (String) -> Unit,
    ): AiChatResult {
        val body = requestBody(messages, config, stream = true)
        if (tools.isNotEmpty()) {
            body.put("tools", JSONArray().apply {
                tools.forEach { spec ->
                    put(JSONObject().put("type", "function").put("function", JSONObject()
                        .put("name", spec.name)
                        .put("description", spec.description)
                        .put("parameters", spec.parameters)))
                }
            })
        }
        val text = StringBuilder()
        val calls = sortedMapOf<Int, Array<StringBuilder>>()
        var usage = AiUsage()
        flow {
            val connection = post(config.chatEndpoint(), config, body)
            try {
                connection.inputStream.bufferedReader().useLines { lines ->
                    for (raw in lines) {
                        val line = raw.trim()
                        if (!line.startsWith("data:")) continue
                        val data = line.removePrefix("data:").trim()
                        if (data == "[DONE]") break
                        emit(parseJson(data))
                    }
                }
            } catch (e: IOException) {
                throw AiException("读取回复失败：${e.message ?: e.javaClass.simpleName}", e)
            } finally {
                connection.disconnect()
            }
        }.flowOn(Dispatchers.IO).collect { chunk ->
            chunk.optJSONObject("error")?.let { throw AiException(it.optString("message", it.toString())) }
            chunk.optJSONObject("usage")?.let { usage = parseUsage(it) }
            val delta = chunk.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")
                ?: return@collect
            if (!delta.isNull("content")) {
                val piece = delta.optString("content")
                if (piece.isNotEmpty()) {
                    text.append(piece)
                    onDelta(piece)
                }
            }
            val pieces = delta.optJSONArray("tool_calls") ?: return@collect
            for (i in 0 until pieces.length()) {
                val piece = pieces.optJSONObject(i) ?: continue
                val slot = calls.getOrPut(piece.optInt("index", i)) { Array(3) { StringBuilder() } }
                piece.optString("id").takeIf { it.isNotEmpty() }?.let { slot[0].setLength(0); slot[0].append(it) }
                val function = piece.optJSONObject("function") ?: continue
                if (!function.isNull("name")) slot[1].append(function.optString("name"))
                if (!function.isNull("arguments")) slot[2].append(function.optString("arguments"))
            }
        }
        val toolCalls = calls.map { (index, slot) ->
            AiToolCall(slot[0].toString().ifEmpty { "call_$index" }, slot[1].toString(), slot[2].toString())
        }
        val content = if (toolCalls.isNotEmpty() && text.isEmpty()) null else text.toString()
        return AiChatResult(AiMessage(AiRole.ASSISTANT, content, toolCalls = toolCalls), usage)
    }

    /** Folds [previousSummary] and the older [transcript] into one new summary. */
    suspend fun summarize(previousSummary: String?, transcript: String, config: AiConfig): String {
        val input = buildString {
            if (!previousSummary.isNullOrBlank()) append("已有摘要：\n").append(previousSummary).append("\n\n")
            append("较早的对话：\n").append(transcript)
        }
        return complete(SUMMARY_INSTRUCTION, input, config)
    }

    /** One non-streamed completion: [instruction] as the system message and [text] as the user's. */
    suspend fun complete(instruction: String, text: String, config: AiConfig): String {
        val body = requestBody(
            listOf(AiMessage(AiRole.SYSTEM, instruction), AiMessage(AiRole.USER, text)),
            config,
            stream = false,
        )
        val reply = postForJson(config.chatEndpoint(), config, body)
        reply.optJSONObject("error")?.let { throw AiException(it.optString("message", it.toString())) }
        val message = reply.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")
        val content = if (message == null || message.isNull("content")) "" else message.optString("content")
        if (content.isBlank()) throw AiException("模型没有返回内容")
        return content.trim()
    }

    /** Posts the query to the search endpoint and returns at most [count] hits. */
    suspend fun search(query: String, count: Int, config: AiConfig): List<AiSearchResult> {
        val reply = postForJson(config.searchEndpoint(), config, JSONObject().put("query", query).put("count", count))
        val items = reply.optJSONArray("results") ?: return emptyList()
        return (0 until items.length()).mapNotNull { i ->
            items.optJSONObject(i)?.let {
                AiSearchResult(it.optString("title"), it.optString("url"), it.optString("summary"))
            }
        }.take(count)
    }

    private fun requestBody(messages: List<AiMessage>, config: AiConfig, stream: Boolean) = JSONObject()
        .put("model", config.model)
        .put("messages", JSONArray().apply { messages.forEach { put(it.toWireJson()) } })
        .put("stream", stream)

    private suspend fun postForJson(endpoint: String, config: AiConfig, body: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            val connection = post(endpoint, config, body)
            try {
                parseJson(connection.inputStream.bufferedReader().use { it.readText() })
            } catch (e: IOException) {
                throw AiException("读取回复失败：${e.message ?: e.javaClass.simpleName}", e)
            } finally {
                connection.disconnect()
            }
        }

    /** Opens the connection and sends [body]; a non-2xx status throws with the server's message. */
    private fun post(endpoint: String, config: AiConfig, body: JSONObject): HttpURLConnection {
        val connection = try {
            (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 30_000
                readTimeout = 180_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer ${config.apiKey.trim()}")
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        } catch (e: IOException) {
            throw AiException("连接失败：${e.message ?: e.javaClass.simpleName}", e)
        }
        val code = try {
            connection.responseCode
        } catch (e: IOException) {
            connection.disconnect()
            throw AiException("连接失败：${e.message ?: e.javaClass.simpleName}", e)
        }
        if (code !in 200..299) {
            val raw = runCatching { connection.errorStream?.bufferedReader()?.use { it.readText() } }.getOrNull().orEmpty()
            connection.disconnect()
            val message = runCatching { JSONObject(raw).optJSONObject("error")?.optString("message") }.getOrNull()
            throw AiException("HTTP $code：${message?.takeIf { it.isNotBlank() } ?: raw.ifBlank { "请求失败" }}")
        }
        return connection
    }

    private fun parseJson(text: String): JSONObject = try {
        JSONObject(text)
    } catch (e: JSONException) {
        throw AiException("无法解析回复：${text.take(200)}", e)
    }

    private fun parseUsage(json: JSONObject) = AiUsage(
        promptTokens = json.optInt("prompt_tokens"),
        completionTokens = json.optInt("completion_tokens"),
        cacheHitTokens = json.optInt("prompt_cache_hit_tokens"),
        cacheMissTokens = json.optInt("prompt_cache_miss_tokens"),
    )

    private companion object {
        const val SUMMARY_INSTRUCTION = "你负责压缩对话上下文。把已有摘要和较早的对话合并成一份简洁的中文摘要，" +
            "保留用户的目标、做过的决定、改动过的笔记路径和未完成的事项；只输出摘要正文。"
    }
}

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
