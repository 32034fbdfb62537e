/*
 * Runs a bounded chat loop with a tool-calling model. Each round may first compact the history,
 * then sends a wire list headed by a fixed instruction prompt and streams the reply into a
 * placeholder assistant message. It then either returns the reply text or turns every requested
 * tool call into exactly one TOOL message. The caller's list is changed in place, and every change
 * is pushed through onChanged as a fresh snapshot copy, so observers always see whole states.
 */
package com.example.markdownnotes.ai

import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tool-calling agent loop: streams the model reply, answers ask_user calls, gates mutating
 * tools by [AiPermission], runs the remaining tools and compacts the context when it grows too large.
 */
class AiAgent(
    private val client: DeepSeekClient,
    private val tools: AiToolExecutor,
    private val remindersEnabled: Boolean = false
) {

    private companion object {
        /**
         * Caps model requests per run; if all 8 rounds end in tool calls, the loop exits and the
         * fallback reply is appended.
         */
        private const val MAX_ROUNDS = 8
        /**
         * Number of newest turns kept word for word during compaction, lowered when needed so at
         * least one older turn is always summarized.
         */
        private const val KEEP_TURNS = 3
    }

    /**
     * Returns the final assistant text; an exception from streaming propagates to the caller after
     * the empty placeholder is cleaned up.
     */
    suspend fun run(
        messages: MutableList<AiMessage>,
        permission: AiPermission,
        config: AiConfig,
        onChanged: (List<AiMessage>) -> Unit,
        onToolState: (String?) -> Unit,
        onUsage: (AiUsage) -> Unit,
        requestApproval: suspend (AiToolCall) -> Boolean,
        requestUserAnswer: suspend (AiAskRequest) -> String?,
        onNotesChanged: (String) -> Unit
    ): String {
        // Local helper so every tool reply is both stored and reported; toList hands observers a
        // copy rather than the live list.
        fun append(message: AiMessage) {
            messages.add(message)
            onChanged(messages.toList())
        }

        // Specs are built once per run, so the permission and search setting in force at the start
        // apply to every round.
        val toolSpecs = tools.specs(permission, config.searchEnabled)

        repeat(MAX_ROUNDS) {
            // Runs before every request, including the first, so tool output from the previous
            // round counts toward the size estimate.
            compactIfNeeded(messages, config, toolSpecs, onChanged)
            onToolState(null)
            val wire = buildWireMessages(messages)
            val placeholder = AiMessage(AiRole.ASSISTANT, "")
            // The placeholder stays last while streaming, which is what the delta callback relies
            // on when it overwrites messages.lastIndex.
            messages.add(placeholder)
            onChanged(messages.toList())
            val streamBuffer = StringBuilder()
            val result = try {
                client.chatStream(wire, toolSpecs, config) { delta ->
                    streamBuffer.append(delta)
                    // Each delta rewrites the placeholder with all text received so far, not just
                    // the new fragment.
                    messages[messages.lastIndex] = messages.last().copy(content = streamBuffer.toString())
                    onChanged(messages.toList())
                }
            } catch (e: Exception) {
                // Drop the empty placeholder if nothing was streamed before the failure.
                if (streamBuffer.isEmpty()) {
                    messages.removeAt(messages.lastIndex)
                    onChanged(messages.toList())
                }
                throw e
            }
            onUsage(result.usage)
            val response = result.message
            // The finished message, including its toolCalls, replaces the streamed placeholder, so
            // history keeps the calls that the TOOL replies answer.
            messages[messages.lastIndex] = response
            onChanged(messages.toList())

            if (response.toolCalls.isEmpty()) {
                return response.content.orEmpty()
            }

            // Calls are handled in the order the model listed them; every branch appends one TOOL
            // message tagged with call.id, and return@forEach moves on to the next call.
            response.toolCalls.forEach { call ->
                if (call.name == "ask_user") {
                    val request = parseAskRequest(call)
                    onToolState("等待你的回答…")
                    val answer = requestUserAnswer(request)
                    onToolState(null)
                    // A null or blank answer is still recorded, so the call never goes unanswered.
                    val text = if (answer.isNullOrBlank()) "用户没有回答（跳过）。" else "用户回答：$answer"
                    append(AiMessage(AiRole.TOOL, text, toolCallId = call.id, toolName = call.name))
                    return@forEach
                }
                val mutating = tools.isMutating(call.name)
                // Read-only mode refuses mutating tools without prompting; non-mutating tools run
                // under every permission.
                if (mutating && permission == AiPermission.READ_ONLY) {
                    append(
                        AiMessage(
                            AiRole.TOOL,
                            "拒绝：当前是只读模式，不能修改笔记。",
                            toolCallId = call.id,
                            toolName = call.name
                        )
                    )
                    return@forEach
                }
                // In ASK mode the loop suspends until the approval callback returns; a denial
                // tells the model not to retry.
                if (mutating && permission == AiPermission.ASK) {
                    onToolState("等待授权：${call.name}")
                    val approved = requestApproval(call)
                    onToolState(null)
                    if (!approved) {
                        append(
                            AiMessage(
                                AiRole.TOOL,
                                "用户拒绝了这次修改，请尊重用户决定，不要重复调用。",
                                toolCallId = call.id,
                                toolName = call.name
                            )
                        )
                        return@forEach
                    }
                }
                onToolState("正在调用 ${call.name}…")
                val toolResult = tools.execute(call, config, onNotesChanged)
                onToolState(null)
                append(
                    AiMessage(
                        AiRole.TOOL,
                        toolResult.text,
                        toolCallId = call.id,
                        toolName = call.name
                    )
                )
            }
        }
        // Reached only when every round ended with tool calls.
        val fallback = "工具调用次数达到上限，我先停在这里。你可以让我继续，或把任务拆小一点。"
        append(AiMessage(AiRole.ASSISTANT, fallback))
        return fallback
    }

    /**
     * Replaces older turns with a summary once the estimated prompt size exceeds the
     * configured threshold; the latest turns are kept verbatim.
     */
    private suspend fun compactIfNeeded(
        messages: MutableList<AiMessage>,
        config: AiConfig,
        specs: List<AiToolSpec>,
        onChanged: (List<AiMessage>) -> Unit
    ) {
        // The estimate adds messages, tool specs, the fixed prompt and a 200-token margin; for
        // example, 7000 + 1500 + 900 + 200 = 9600 against a threshold of 8000 triggers compaction.
        val estimated = TokenEstimator.estimate(messages) +
            TokenEstimator.estimateTools(specs) +
            TokenEstimator.estimate(systemPrompt()) + 200
        if (estimated <= config.compactionThreshold) return
        // The first stored SYSTEM message, normally an earlier summary, goes to the summarizer so
        // its content is carried into the new one.
        val systemSummary = messages.firstOrNull { it.role == AiRole.SYSTEM }?.content
        val convo = messages.filter { it.role != AiRole.SYSTEM }
        val turns = splitTurns(convo)
        // With one turn or none there is nothing older to fold away.
        if (turns.size < 2) return
        // For 5 turns this keeps 3 and summarizes 2; for 2 turns it keeps min(3, 1) = 1 and
        // summarizes 1.
        val keep = turns.takeLast(KEEP_TURNS.coerceAtMost(turns.size - 1))
        val old = turns.dropLast(keep.size)
        if (old.isEmpty()) return
        val transcript = buildString {
            old.forEach { turn ->
                turn.forEach { m ->
                    append(
                        when (m.role) {
                            AiRole.USER -> "用户："
                            AiRole.ASSISTANT -> "助手："
                            AiRole.TOOL -> "工具(${m.toolName.orEmpty()})："
                            AiRole.SYSTEM -> "系统："
                        }
                    )
                    // Each message is cut to 2000 characters and each call's arguments to 500,
                    // which keeps the summarization request itself small.
                    append((m.content ?: "").take(2000))
                    append("\n")
                    m.toolCalls.forEach { call ->
                        append("  调用 ${call.name} ${call.arguments.take(500)}\n")
                    }
                }
            }
        }
        // If summarizing fails, the previous summary is kept with an omission marker, so
        // compaction still shrinks the list. A cancellation aborts instead and keeps the history.
        val newSummary = runCatching {
            client.summarize(systemSummary, transcript, config)
        }.onFailure { if (it is CancellationException) throw it }.getOrElse { buildString {
            systemSummary?.takeIf { it.isNotBlank() }?.let { append(it).append("\n") }
            append("【早期对话因上下文超限被省略】")
        } }
        val rebuilt = buildList {
            add(AiMessage(AiRole.SYSTEM, "【上下文自动压缩摘要（较早对话已省略）】\n$newSummary"))
            keep.forEach { addAll(it) }
        }
        // The list is replaced in place; every stored SYSTEM message other than the new summary is
        // discarded.
        messages.clear()
        messages.addAll(rebuilt)
        onChanged(messages.toList())
    }

    private fun splitTurns(convo: List<AiMessage>): List<List<AiMessage>> {
        val out = mutableListOf<MutableList<AiMessage>>()
        convo.forEach { m ->
            if (m.role == AiRole.USER || out.isEmpty()) {
                out.add(mutableListOf(m))
            } else {
                out.last().add(m)
            }
        }
        return out
    }

    private fun buildWireMessages(all: List<AiMessage>): List<AiMessage> {
        val out = mutableListOf<AiMessage>()
        // The fixed prompt always comes first, and stored SYSTEM messages such as summaries are
        // moved ahead of the conversation wherever they sit in the list.
        out.add(AiMessage(AiRole.SYSTEM, systemPrompt()))
        out.addAll(all.filter { it.role == AiRole.SYSTEM })
        out.addAll(all.filter { it.role != AiRole.SYSTEM })
        return out
    }

    private fun parseAskRequest(call: AiToolCall): AiAskRequest {
        // Blank or unparseable arguments leave args null, so every field falls back to its
        // default.
        val args = runCatching { JSONObject(call.arguments.ifBlank { "{}" }) }.getOrNull()
        val question = args?.optString("question")?.takeIf { it.isNotBlank() } ?: "需要你补充一些信息："
        // Keeps only non-blank options, at most 4.
        val options = args?.optJSONArray("options")?.let { arr: JSONArray ->
            (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeIf { s -> s.isNotBlank() } }
        }.orEmpty().take(4)
        // Free input defaults to allowed exactly when no usable options were given.
        val allowInput = args?.optBoolean("allow_input", options.isEmpty()) ?: options.isEmpty()
        return AiAskRequest(question, options, allowInput)
    }

    /**
     * Rebuilt on each call; the reminder rules are included only when remindersEnabled is true,
     * and the same text is counted in the compaction estimate.
     */
    private fun systemPrompt(): String = """
        你是「速记」App 里的 AI 笔记助手，可以帮助用户阅读、搜索、修改和新建 Markdown 笔记。

        可用工具与规则：
        - 不知道文件路径时先用 list_notes；读取内容用 read_note（返回带行号的正文，可用 start_line / max_lines 分段读取）。
        - 修改已有笔记：用 replace_line 替换某一行（行号必须来自 read_note），或 append_note 在末尾追加。
        - 新建笔记用 create_note（路径以 .md 或 .html 结尾），需要目录时先 create_folder。
        - 用户要「自定义主题 / 换配色 / 写 CSS 主题」时，调用 write_css_theme，生成完整 CSS：
          用 :root 设置 --primary、--background、--surface、--on-surface、--surface-variant、--outline 等变量，
          普通 CSS 写在后面；不要写 script/@import。调用后提醒用户去 设置 → 自定义 CSS 主题 → 从笔记读取 → 保存并应用。
        - 所有路径都相对于 notes/，例如「示例/周报.md」；不要使用绝对路径、.. 或猜测不存在的文件。
        - 需要实时/外部信息时用 web_search，并在回答里给出链接。
        ${if (remindersEnabled) "- 待做/提醒相关：\n  * 用户要“未来几天、每天、每周二/周五、指定日期”的提醒时，优先用 create_calendar_reminders 或 import_reminders_to_calendar 写入系统日历；日历支持批量且不依赖速记后台。\n  * 系统时钟 create_system_alarm / import_system_alarms：单条只取“下一次”；批量对每天/每周会按每个时间点创建带重复星期的闹钟。指定日期仍应写入系统日历，不能靠系统时钟铺未来日期。\n  * 系统日历需要 READ_CALENDAR / WRITE_CALENDAR 权限；没有权限时先提示用户到「待做 → 系统日历」授权，再调用。\n  * 用户要单次响铃闹钟时用 create_system_alarm；要未来计划/重复计划时用系统日历。" else ""}
        - 需求不明确时用 ask_user 向用户提问：可以给 2-4 个选项，或允许用户自由输入；得到回答后再继续。
        - 如果用户消息里带「【标记内容】」，说明用户在编辑/预览中框选了这段内容，位置行号可直接用于修改。
        - 修改完成后，用一句话说明改了哪个文件、改了什么；不要编造没有执行的操作。
        - 用中文回答，正文可以用 Markdown（需要对比数据时用表格）；保持简洁。
    """.trimIndent()
}
