/*
 * STAND-IN (test scope, stubs/): a local replacement for the hosted large language model that the
 * AI assistant talks to, which can't be had here. It is a small HTTP server on 127.0.0.1 speaking
 * the same OpenAI-style protocol, and it computes every reply from the request it gets:
 * - POST .../chat/completions streams `data:` chunks, then usage and `[DONE]` (or answers in one
 *   JSON object when `stream` is false). When the newest user message names an offered tool
 *   followed by a JSON object, it answers with that tool call; after tool results it reports them;
 *   otherwise it answers with text made from the user's message (pictures are described by type,
 *   size and pixel dimensions). Usage counts come from the sizes of the request and the reply, and
 *   the cache-hit part is the prefix this request shares with the previous one.
 * - POST .../v1/tools/search searches the text files of the folder given at start and returns the
 *   title, url and summary of each hit.
 * - A request without a Bearer key gets 401 with an error message.
 * The tests start it on a free port; README says how to start it for trying the app
 * (main: port, then folder).
 */
package com.example.markdownnotes.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class StandInChatServer(private val searchRoot: File?, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private var previousPrompt = ""
    private var callCount = 0

    /** Every chat request body received, oldest first. */
    val chatRequests: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                runCatching { sendJson(exchange, 500, errorBody(e.toString())) }
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): StandInChatServer = apply { server.start() }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        if (exchange.requestMethod != "POST") return sendJson(exchange, 405, errorBody("Only POST is served"))
        val key = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
        if (key.isEmpty()) return sendJson(exchange, 401, errorBody("Missing API key"))
        val text = exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val body = runCatching { JSONObject(text) }.getOrNull()
            ?: return sendJson(exchange, 400, errorBody("Request body is not a JSON object"))
        when {
            path.endsWith("/chat/completions") -> chat(exchange, body)
            path.endsWith("/v1/tools/search") -> sendJson(exchange, 200, search(body))
            else -> sendJson(exchange, 404, errorBody("No such endpoint: $path"))
        }
    }

    private class Call(val id: String, val name: String, val arguments: String)

    private fun chat(exchange: HttpExchange, body: JSONObject) {
        chatRequests.add(body)
        val messages = body.optJSONArray("messages") ?: JSONArray()
        val offered = body.optJSONArray("tools")?.let { tools ->
            (0 until tools.length()).mapNotNull { tools.optJSONObject(it)?.optJSONObject("function")?.optString("name") }
        }.orEmpty()
        val all = (0 until messages.length()).mapNotNull { messages.optJSONObject(it) }
        val trailingTools = all.takeLastWhile { it.optString("role") == "tool" }
        var calls = emptyList<Call>()
        val reply: String
        if (trailingTools.isNotEmpty()) {
            reply = "Tool results:\n" + trailingTools.joinToString("\n") { "- " + it.optString("content").take(2000) }
        } else {
            val user = all.lastOrNull { it.optString("role") == "user" }
            val said = user?.let { textOf(it.opt("content")) }.orEmpty()
            synchronized(this) { calls = findCalls(said, offered) }
            reply = if (calls.isNotEmpty()) "" else buildString {
                append("You said: ").append(said)
                user?.optJSONArray("content")?.let { parts -> describeImages(parts).forEach { append("\n").append(it) } }
            }
        }
        val prompt = body.optJSONArray("tools")?.toString().orEmpty() + messages.toString()
        val usage = synchronized(this) {
            val shared = prompt.commonPrefixWith(previousPrompt).length
            previousPrompt = prompt
            val promptTokens = tokens(prompt.length)
            val hit = (shared / 4).coerceAtMost(promptTokens)
            JSONObject()
                .put("prompt_tokens", promptTokens)
                .put("completion_tokens", tokens(reply.length + calls.sumOf { it.name.length + it.arguments.length }))
                .put("prompt_cache_hit_tokens", hit)
                .put("prompt_cache_miss_tokens", promptTokens - hit)
        }
        usage.put("total_tokens", usage.getInt("prompt_tokens") + usage.getInt("completion_tokens"))
        val finish = if (calls.isNotEmpty()) "tool_calls" else "stop"
        if (!body.optBoolean("stream", false)) {
            val message = JSONObject().put("role", "assistant").put("content", if (calls.isEmpty()) reply else JSONObject.NULL)
            if (calls.isNotEmpty()) message.put("tool_calls", JSONArray().apply { calls.forEach { put(wireCall(it)) } })
            val choice = JSONObject().put("index", 0).put("message", message).put("finish_reason", finish)
            return sendJson(
                exchange, 200,
                JSONObject().put("object", "chat.completion").put("choices", JSONArray().put(choice)).put("usage", usage),
            )
        }
        exchange.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        fun send(data: String) {
            out.write("data: $data\n\n".toByteArray(Charsets.UTF_8))
            out.flush()
        }
        fun chunk(delta: JSONObject, finishReason: Any = JSONObject.NULL) = send(
            JSONObject().put("object", "chat.completion.chunk").put(
                "choices",
                JSONArray().put(JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finishReason)),
            ).toString()
        )
        chunk(JSONObject().put("role", "assistant"))
        reply.chunked(6).forEach { chunk(JSONObject().put("content", it)) }
        calls.forEachIndexed { index, call ->
            val head = wireCall(call).put("index", index)
            head.getJSONObject("function").put("arguments", "")
            chunk(JSONObject().put("tool_calls", JSONArray().put(head)))
            call.arguments.chunked(10).forEach { piece ->
                val part = JSONObject().put("index", index).put("function", JSONObject().put("arguments", piece))
                chunk(JSONObject().put("tool_calls", JSONArray().put(part)))
            }
        }
        chunk(JSONObject(), finish)
        send(JSONObject().put("object", "chat.completion.chunk").put("choices", JSONArray()).put("usage", usage).toString())
        send("[DONE]")
    }

    /** Each offered tool name followed by a JSON object, in the order they appear. */
    private fun findCalls(text: String, offered: List<String>): List<Call> = offered
        .flatMap { name ->
            Regex("(?<![A-Za-z0-9_])${Regex.escape(name)}\\s*(?=\\{)").findAll(text).mapNotNull { match ->
                val start = match.range.last + 1
                val args = runCatching { JSONTokener(text.substring(start)).nextValue() as? JSONObject }.getOrNull()
                args?.let { match.range.first to (name to it.toString()) }
            }.toList()
        }
        .sortedBy { it.first }
        .map { (_, call) -> Call("call_${++callCount}", call.first, call.second) }

    private fun wireCall(call: Call) = JSONObject()
        .put("id", call.id)
        .put("type", "function")
        .put("function", JSONObject().put("name", call.name).put("arguments", call.arguments))

    private fun textOf(content: Any?): String = when (content) {
        is String -> content
        is JSONArray -> (0 until content.length()).mapNotNull { content.optJSONObject(it) }
            .filter { it.optString("type") == "text" }.joinToString("\n") { it.optString("text") }
        else -> ""
    }

    private fun describeImages(parts: JSONArray): List<String> = (0 until parts.length())
        .mapNotNull { parts.optJSONObject(it)?.optJSONObject("image_url")?.optString("url") }
        .map { url ->
            val match = Regex("^data:([^;,]+);base64,(.*)$").find(url)
                ?: return@map "Image: not a data URL"
            val bytes = Base64.getDecoder().decode(match.groupValues[2])
            val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            val size = if (image != null) "${image.width}x${image.height}" else "undecodable"
            "Image: ${match.groupValues[1]}, ${bytes.size} bytes, $size"
        }

    private fun search(body: JSONObject): JSONObject {
        val terms = body.optString("query").lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        val count = body.optInt("count", 5).coerceAtLeast(1)
        val files = searchRoot?.walkTopDown()
            ?.filter { it.isFile && it.extension.lowercase() in setOf("md", "markdown", "txt", "html") }
            .orEmpty()
        val hits = files.mapNotNull { file ->
            val text = runCatching { file.readText() }.getOrNull() ?: return@mapNotNull null
            val lower = text.lowercase()
            val score = terms.sumOf { term -> Regex.escape(term).toRegex().findAll(lower).count() }
            if (terms.isEmpty() || score == 0) null else Triple(file, text, score)
        }.sortedWith(compareByDescending<Triple<File, String, Int>> { it.third }.thenBy { it.first.path })
            .take(count)
        return JSONObject().put("results", JSONArray().apply {
            hits.forEach { (file, text, _) ->
                val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
                val title = lines.firstOrNull()?.trimStart('#', ' ')?.ifBlank { null } ?: file.nameWithoutExtension
                val summary = lines.firstOrNull { line -> terms.any { line.lowercase().contains(it) } }.orEmpty()
                put(JSONObject().put("title", title).put("url", file.toURI().toString()).put("summary", summary.take(160)))
            }
        })
    }

    private fun tokens(chars: Int) = (chars + 3) / 4

    private fun errorBody(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    private fun sendJson(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Starts the stand-in for trying the app: args are the port (default 8787) and the search folder. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8787
    val folder = File(args.getOrNull(1) ?: ".").absoluteFile
    val server = StandInChatServer(folder, port).start()
    println("Stand-in chat server at ${server.baseUrl} (search folder: $folder). Ctrl+C stops it.")
}
