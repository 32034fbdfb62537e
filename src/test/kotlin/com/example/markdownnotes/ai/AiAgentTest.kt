/*
 * Drives AiAgent.run end to end: DeepSeekClient talks to StandInChatServer over HTTP, and
 * AiToolExecutor runs tools on real notes under filesDir. The tests rely on the server turning
 * text like `name {json}` in a user message into a tool call. The server answers tool results with
 * a "Tool results:" list and echoes other input as "You said: …". Every agent callback appends to
 * a list field, so a test can inspect streamed snapshots, tool states, usage, approvals, questions
 * and changed paths after the run.
 */
package com.example.markdownnotes.ai

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.stubs.StandInChatServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The agent loop against the stand-in chat server, with tools on a real NoteRepository. */
@RunWith(RobolectricTestRunner::class)
class AiAgentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Started while the test instance is built, and closed again in stop().
     */
    private val server = StandInChatServer(null).start()
    private val repository = NoteRepository(context)
    /**
     * One client is shared by the agent and the tool executor.
     */
    private val client = DeepSeekClient()
    private val agent = AiAgent(client, AiToolExecutor(context, repository, client))
    private val config = AiConfig(apiKey = "key", baseUrl = server.baseUrl)

    private val snapshots = mutableListOf<List<AiMessage>>()
    private val toolStates = mutableListOf<String?>()
    private val usages = mutableListOf<AiUsage>()
    private val approvals = mutableListOf<AiToolCall>()
    private val questions = mutableListOf<AiAskRequest>()
    private val changed = mutableListOf<String>()

    @After
    fun stop() = server.close()

    /**
     * Blocking wrapper around agent.run. approve and answer are the fixed replies of the approval
     * and question callbacks. The recording lists are never cleared, so counts add up across runs
     * in one test.
     */
    private fun run(
        messages: MutableList<AiMessage>,
        permission: AiPermission = AiPermission.AUTO,
        config: AiConfig = this.config,
        approve: Boolean = true,
        answer: String? = null,
    ): String = runBlocking {
        agent.run(
            messages, permission, config,
            onChanged = { snapshots.add(it) },
            onToolState = { toolStates.add(it) },
            onUsage = { usages.add(it) },
            requestApproval = { approvals.add(it); approve },
            requestUserAnswer = { questions.add(it); answer },
            onNotesChanged = { changed.add(it) },
        )
    }

    private fun note(path: String) = File(context.filesDir, "notes/$path")

    @Test
    fun replyStreamsAndToolCallRunsBeforeTheFinalText() {
        runBlocking { repository.createNoteAt("a.md", "hello\nworld") }
        val messages = mutableListOf(AiMessage(AiRole.USER, "read_note {\"path\": \"a.md\"}"))
        val reply = run(messages)

        assertEquals("Tool results:\n- 文件：a.md（第 1-2 行，共 2 行）\n1: hello\n2: world", reply)
        // A tool round adds an assistant message carrying the call and a TOOL message carrying its
        // result, then the final assistant reply.
        assertEquals(listOf(AiRole.USER, AiRole.ASSISTANT, AiRole.TOOL, AiRole.ASSISTANT), messages.map { it.role })
        val call = messages[1].toolCalls.single()
        // The arguments come back compact: `{"path": "a.md"}` becomes `{"path":"a.md"}`.
        assertEquals("read_note" to "{\"path\":\"a.md\"}", call.name to call.arguments)
        assertEquals(call.id, messages[2].toolCallId)
        assertEquals(reply, messages[3].content)
        // The reply arrived in pieces: some snapshot shows only its beginning.
        assertTrue(snapshots.any { it.size == 4 && it[3].content!!.isNotEmpty() && reply.startsWith(it[3].content!!) && it[3].content != reply })
        assertTrue("正在调用 read_note…" in toolStates)
    }

    @Test
    fun permissionsGateNoteChangingTools() {
        val ask = "create_note {\"path\": \"p.md\", \"content\": \"x\"}"
        // Under READ_ONLY, the note-changing tools are left out of the request's tool list, so the
        // model can't call them.
        run(mutableListOf(AiMessage(AiRole.USER, ask)), AiPermission.READ_ONLY)
        val offered = server.chatRequests.last().getJSONArray("tools").toString()
        assertFalse(offered.contains("\"create_note\"") || offered.contains("\"append_note\""))
        assertFalse(note("p.md").exists())

        // Under ASK, the approval callback runs once; a refusal becomes the tool's result text and
        // nothing is written.
        val denied = run(mutableListOf(AiMessage(AiRole.USER, ask)), AiPermission.ASK, approve = false)
        assertEquals("Tool results:\n- 用户拒绝了这次修改，请尊重用户决定，不要重复调用。", denied)
        assertEquals("create_note", approvals.single().name)
        assertFalse(note("p.md").exists())

        // An approved call adds a second approval and writes the note.
        run(mutableListOf(AiMessage(AiRole.USER, ask)), AiPermission.ASK, approve = true)
        assertEquals(2, approvals.size)
        assertEquals("x", note("p.md").readText())

        // AUTO never asks, even with two calls. Only create_note reports a changed path, so the
        // list holds just p.md and q.md.
        run(mutableListOf(AiMessage(AiRole.USER, ask.replace("p.md", "q.md") + " list_notes {}")), AiPermission.AUTO)
        assertEquals(2, approvals.size)
        assertEquals("x", note("q.md").readText())
        assertEquals(listOf("p.md", "q.md"), changed)
    }

    @Test
    fun askUserPassesTheAnswerBack() {
        val messages = mutableListOf(AiMessage(AiRole.USER, "ask_user {\"question\": \"哪种?\", \"options\": [\"A\", \" \", \"B\"]}"))
        // The blank option " " is dropped before the question reaches the callback.
        val reply = run(messages, answer = "B")
        assertEquals(AiAskRequest("哪种?", listOf("A", "B"), false), questions.single())
        assertEquals("Tool results:\n- 用户回答：B", reply)
    }

    @Test
    fun compactionSummarizesOlderTurnsAndKeepsTheNewest() {
        val messages = mutableListOf(AiMessage(AiRole.SYSTEM, "旧摘要"))
        for (i in 1..5) {
            messages.add(AiMessage(AiRole.USER, "q$i"))
            messages.add(AiMessage(AiRole.ASSISTANT, "a$i"))
        }
        messages.add(AiMessage(AiRole.USER, "q6"))
        // A threshold of 1 forces compaction. The old system summary and turns 1–3 are folded into
        // a new system message. The last two complete turns (q4/a4, q5/a5) and the new question
        // are kept.
        val reply = run(messages, config = config.copy(compactionThreshold = 1))

        assertEquals("You said: q6", reply)
        val summary = messages[0].content!!
        assertEquals(AiRole.SYSTEM, messages[0].role)
        assertTrue(summary.startsWith("【上下文自动压缩摘要（较早对话已省略）】\n"))
        assertTrue(summary.contains("已有摘要：\n旧摘要") && summary.contains("用户：q1\n助手：a1") && summary.contains("助手：a3"))
        assertFalse(summary.contains("q4"))
        assertEquals(listOf("q4", "a4", "q5", "a5", "q6", reply), messages.drop(1).map { it.content })
        // The summary request is the first one sent, and it is sent without streaming.
        assertFalse(server.chatRequests.first().getBoolean("stream"))
    }

    @Test
    fun usageIsReportedWithTheCacheHitRate() {
        val messages = mutableListOf(AiMessage(AiRole.USER, "你好"))
        run(messages)
        messages.add(AiMessage(AiRole.USER, "再说一次"))
        // The second request repeats the first one's messages as a prefix. That is why more than
        // half of its prompt tokens are cache hits, while the first run has none.
        run(messages)
        val (first, second) = usages
        for (usage in usages) {
            assertTrue(usage.promptTokens > 0 && usage.completionTokens > 0)
            assertEquals(usage.promptTokens, usage.cacheHitTokens + usage.cacheMissTokens)
        }
        assertEquals(0f, first.cacheHitRate)
        assertEquals(second.cacheHitTokens.toFloat() / second.promptTokens, second.cacheHitRate!!, 0f)
        assertTrue(second.cacheHitRate!! > 0.5f)
    }

    @Test
    fun serverErrorSurfacesAndDropsThePlaceholder() {
        val messages = mutableListOf(AiMessage(AiRole.USER, "hi"))
        // An empty key makes the server answer 401. The agent throws AiException and removes the
        // assistant message it had added for the reply, leaving only the user message.
        val error = runCatching { run(messages, config = config.copy(apiKey = "")) }.exceptionOrNull()
        assertTrue(error is AiException && error.message!!.contains("401") && error.message!!.contains("Missing API key"))
        assertEquals(listOf(AiRole.USER), messages.map { it.role })
    }
}
