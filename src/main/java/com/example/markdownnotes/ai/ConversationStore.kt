/*
 * Saves, lists, loads and deletes sidebar conversations as one JSON file per id in a private app
 * directory. Every public method moves onto the IO dispatcher. Every file path goes through one id
 * check that rejects blank ids and path separators. Reads look up each field leniently and fall
 * back to the file name and modification time, so files with missing fields still load. Save
 * stamps the current time and returns the stamped copy, which callers should keep. The companion
 * object makes fresh ids and titles.
 */
package com.example.markdownnotes.ai

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 持久化侧栏对话。每个会话一个 JSON 文件放在内部存储：
 * `filesDir/conversations/<id>.json`。
 *
 * 文件格式（读取时字段一律 optXxx 默认值）：
 * ```
 * {
 *   "id": "...", "title": "...", "updatedAt": 123456789,
 *   "messages": [ { AiMessage.toJson... } ]
 * }
 * ```
 *
 * 读写方法均为挂起函数，阻塞 I/O 放在 [Dispatchers.IO]。
 */
class ConversationStore(context: Context) {

    /**
     * The directory is created once, at construction, and the result of mkdirs is ignored.
     */
    private val dir: File = File(context.applicationContext.filesDir, "conversations").apply {
        mkdirs()
    }

    /** Taken by save, delete and listInto. */
    private val lock = Mutex()

    /** Ids deleted through this store; a save that comes after writes nothing. */
    private val deleted = mutableSetOf<String>()

    /** 列出全部会话摘要，按 updatedAt 降序。损坏的单个文件直接跳过，不影响整体。 */
    suspend fun list(): List<AiConversationSummary> = withContext(Dispatchers.IO) {
        // listFiles gives null when the directory can't be read, and the elvis turns that into an
        // empty list. Each file is parsed on its own, so a bad file drops only itself.
        dir.listFiles { f -> f.isFile && f.extension == "json" }
            ?.mapNotNull { runCatching { readSummary(it) }.getOrNull() }
            ?.sortedByDescending { it.updatedAt }
            ?: emptyList()
    }

    /**
     * Lists under the store's lock and hands the list to [assign] on the main thread before letting
     * go, so a listing that began before a delete never lands after the delete's own, and the UI
     * state that [assign] writes is written on the thread that reads it.
     */
    suspend fun listInto(assign: (List<AiConversationSummary>) -> Unit) =
        withContext(Dispatchers.Main.immediate) { lock.withLock { assign(list()) } }

    /** 读取完整会话。文件不存在或损坏返回 null。 */
    suspend fun load(id: String): AiConversation? = withContext(Dispatchers.IO) {
        val file = fileFor(id)
        // A missing file returns null before any parsing, and malformed JSON is caught by
        // runCatching below, which also gives null.
        if (!file.isFile) return@withContext null
        runCatching {
            val obj = JSONObject(file.readText())
            val arr = obj.optJSONArray("messages") ?: JSONArray()
            val messages = buildList {
                for (i in 0 until arr.length()) {
                    // Array entries that are not objects are skipped silently.
                    arr.optJSONObject(i)?.let {
                        add(AiMessage.fromJson(it))
                    }
                }
            }
            // Missing fields fall back to the requested id, the default title and the file's
            // modification time.
            AiConversation(
                id = obj.optString("id", id),
                title = obj.optString("title", "新对话"),
                updatedAt = obj.optLong("updatedAt", file.lastModified()),
                messages = messages,
            )
        }.getOrNull()
    }

    /** 写入完整会话（创建/覆盖）。同时刷新 updatedAt 到当前时间并返回更新后的对象。 */
    suspend fun save(conversation: AiConversation): AiConversation = lock.withLock { withContext(Dispatchers.IO) {
        // A save still in flight for a deleted conversation writes nothing.
        if (conversation.id in deleted) return@withContext conversation
        // The returned copy and the file get the same timestamp, so the next list sorts this
        // conversation first.
        val now = System.currentTimeMillis()
        val updated = conversation.copy(updatedAt = now)
        val obj = JSONObject().apply {
            put("id", updated.id)
            put("title", updated.title)
            put("updatedAt", now)
            val arr = JSONArray()
            updated.messages.forEach { arr.put(it.toJson()) }
            put("messages", arr)
        }
        // The whole file is overwritten. An invalid id makes fileFor throw
        // IllegalArgumentException, which reaches the caller.
        fileFor(updated.id).writeText(obj.toString())
        updated
    } }

    suspend fun delete(id: String): Boolean = lock.withLock { withContext(Dispatchers.IO) {
        deleted += id
        // Gives false when no file existed or the deletion failed.
        fileFor(id).delete()
    } }

    private fun readSummary(file: File): AiConversationSummary {
        val obj = JSONObject(file.readText())
        val firstUser = obj.optJSONArray("messages")
            ?.let { arr ->
                // 找首条内容非空的 user 消息作为预览
                for (i in 0 until arr.length()) {
                    val m = arr.optJSONObject(i) ?: continue
                    // Only entries whose role string equals the user wire value count. For
                    // example, a system message, a blank user message and then a user message "Hi"
                    // give the preview "Hi".
                    if (m.optString("role") == AiRole.USER.wire) {
                        val content = m.optString("content")
                        if (content.isNotBlank()) return@let content
                    }
                }
                ""
            }
            ?: ""

        return AiConversationSummary(
            id = obj.optString("id", file.nameWithoutExtension),
            title = obj.optString("title", "新对话"),
            updatedAt = obj.optLong("updatedAt", file.lastModified()),
            preview = firstUser.replace('\n', ' ').take(80),
        )
    }

    private fun fileFor(id: String): File {
        // Rejecting slashes and backslashes keeps the file name a single entry inside the
        // conversations directory.
        require(id.isNotBlank() && id.none { it == '/' || it == '\\' }) { "非法会话 ID" }
        return File(dir, "$id.json")
    }

    companion object {
        /** 生成新的会话 ID：时间戳加随机后缀 */
        fun newId(): String {
            // Gives the current time in milliseconds, a hyphen, and the first eight characters of
            // a random UUID.
            return "${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}"
        }

        /** 从文本里取首个非空行作为会话标题（截断到 24 字符）。取不到时给默认的「新对话」 */
        fun titleFrom(text: String): String {
            // The text "\n  Hello world  \n" gives "Hello world", and blank or empty text gives
            // the default title.
            return text
                .lineSequence()
                .firstOrNull { it.isNotBlank() }
                ?.trim()
                ?.take(24)
                ?: "新对话"
        }
    }
}
