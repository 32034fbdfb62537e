/*
 * Drives the AI chat screen end to end under Robolectric: each test works MainActivity through the
 * Compose rule and then checks the screen, the notes folder, the ConversationStore and the
 * requests that StandInChatServer records. A TestWatcher chained outside the Compose rule sets up
 * each test before the activity starts. It starts a new server, writes one note, saves AI settings
 * that point at that server, and stores a conversation with id old-1. The server's replies echo
 * the prompt as "You said: …". A prompt that names a tool with JSON arguments comes back as that
 * tool call, so plain text steers tool use. Most waits go through await, which runs the main
 * looper between polls so that posted saves and replies get to run.
 */
package com.example.markdownnotes.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import org.robolectric.annotation.Config
import com.example.markdownnotes.MainActivity
import com.example.markdownnotes.ai.AiConfig
import com.example.markdownnotes.ai.AiConversation
import com.example.markdownnotes.ai.AiMessage
import com.example.markdownnotes.ai.AiRole
import com.example.markdownnotes.ai.ConversationStore
import com.example.markdownnotes.stubs.StandInChatServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The AI chat screen's jobs, through MainActivity against the stand-in chat server. */
@RunWith(RobolectricTestRunner::class)
class AiChatTest {
    /**
     * These are getters, so each use builds its value again; every use of store makes a new
     * ConversationStore over the same context.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val notes: File get() = File(context.filesDir, "notes")
    private val store: ConversationStore get() = ConversationStore(context)
    /**
     * Set in the watcher's starting and closed in finished; tests read chatRequests from it to see
     * what the app sent.
     */
    private lateinit var server: StandInChatServer
    /**
     * Each test runs on a new instance, so a key blanked for one test never carries into the next.
     */
    private var apiKey = "test-key"

    /**
     * Not annotated as a rule. It runs only as the inner link of the chain below, so it is applied
     * once and inside the watcher.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The watcher is the outer rule, so starting runs before the Compose rule launches the
     * activity, and finished runs after the activity has shut down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            // This must come before the save below, because the config is written with whatever
            // apiKey holds at that moment.
            if (description.methodName.startsWith("withoutAKey")) apiKey = ""
            server = StandInChatServer(null).start()
            // The one note every test can open; it shows as 甲 in the drawer, and the selection
            // test expects its "# Alpha" heading in the sent text.
            File(notes, "甲.md").apply { parentFile!!.mkdirs() }.writeText("# Alpha\n\ntext\n")
            val prefs = context.getSharedPreferences("markdown_notes_prefs", Context.MODE_PRIVATE)
            // Written to the markdown_notes_prefs file before launch, so the app's chat requests
            // go to this test's server.
            AiConfig(apiKey = apiKey, baseUrl = server.baseUrl).save(prefs)
            // The tool rows start collapsed in the auto test.
            prefs.edit().putBoolean("ai_collapse_tools", description.methodName.startsWith("auto")).commit()
            // One stored question and answer. saved() skips this conversation by its id, and the
            // conversation test expects it to hold four messages after one more exchange.
            runBlocking {
                store.save(AiConversation("old-1", "旧的对话", 0, listOf(AiMessage(AiRole.USER, "第一问"), AiMessage(AiRole.ASSISTANT, "第一答"))))
            }
        }

        // TestWatcher calls finished whether the test passed or failed, so the server is closed
        // either way.
        override fun finished(description: Description) = server.close()
    }).around(compose)

    /**
     * Waits for at least one node with this text, then returns the first match; with substring
     * set, the value may be part of a longer message.
     */
    private fun text(value: String, substring: Boolean = false): SemanticsNodeInteraction {
        await { compose.onAllNodesWithText(value, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(value, substring)[0]
    }

    private fun gone(value: String) = await { compose.onAllNodesWithText(value).fetchSemanticsNodes().isEmpty() }

    /** Types [prompt] into the home pane's input row and sends it, which opens the AI screen. */
    private fun askFromHome(prompt: String) {
        text("问问 AI，或让它帮你写笔记…").performTextInput(prompt)
        // The send button has no label to find it by. The code starts from the only text input,
        // goes up to its parent and clicks the last clickable child that is not a text field;
        // onNode fails if more than one text input is on screen.
        compose.onNode(hasSetTextAction()).onParent().onChildren()
            .filter(hasClickAction() and hasSetTextAction().not()).onLast().performClick()
    }

    /** Sends [prompt] from the AI screen's own input. */
    private fun ask(prompt: String) {
        text("问问 AI，或让它帮你改笔记…").performTextInput(prompt)
        // Clicks whichever of the two descriptions is present, so this works both while the button
        // reads "创建会话并发送" and once it reads "发送".
        val send = compose.onAllNodesWithContentDescription("创建会话并发送").fetchSemanticsNodes().isNotEmpty()
        compose.onNodeWithContentDescription(if (send) "创建会话并发送" else "发送").performClick()
    }

    /** Waits for [condition], running the main looper between checks (saves resume there). */
    private fun await(condition: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** The new conversation as stored; a read that meets the saver mid-write is tried again. */
    private fun saved(): AiConversation {
        var found: AiConversation? = null
        // Repeats until the list has a conversation other than old-1 and load returns it; a null
        // load counts as not yet saved.
        await {
            found = runBlocking { store.list().firstOrNull { it.id != "old-1" }?.let { store.load(it.id) } }
            found != null
        }
        return found!!
    }

    /**
     * Checks the echoed reply, then the stored copy: two conversations in all, the new one titled
     * with the prompt and holding a user and an assistant message. The first cache line must read
     * 0%, and after the second request no such line may remain.
     */
    @Test
    fun askFromHomePaneStreamsTheReplyAndSavesTheConversation() {
        askFromHome("你好")
        text("You said: 你好")
        text("缓存命中 0%", substring = true)
        await { runBlocking { store.list().size } == 2 }
        await { saved().messages.lastOrNull()?.content == "You said: 你好" }
        assertEquals("你好", saved().title)
        assertEquals(listOf(AiRole.USER, AiRole.ASSISTANT), saved().messages.map { it.role })
        // The reply came in pieces, and the second request shares the first one's prefix.
        ask("再来")
        text("You said: 再来")
        text("缓存命中", substring = true)
        assertFalse(compose.onAllNodesWithText("缓存命中 0%", substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    /**
     * In "授权" mode a note change waits on a dialog that shows the arguments. "允许" runs the change
     * and writes the file; "拒绝" returns a refusal and leaves the file as it was.
     */
    @Test
    fun askPermissionRunsAnAllowedChangeAndSkipsADeniedOne() {
        askFromHome("开始")
        text("You said: 开始")
        text("授权").performClick()
        // The prompt names the tool and its JSON arguments, and the server answers with that tool
        // call.
        ask("create_note {\"path\": \"乙.md\", \"content\": \"hello\"}")
        text("允许 AI 修改笔记？")
        text("content = hello", substring = true)
        text("允许").performClick()
        await { File(notes, "乙.md").isFile }
        text("Tool results:", substring = true)

        ask("append_note {\"path\": \"乙.md\", \"content\": \"more\"}")
        text("允许 AI 修改笔记？")
        text("拒绝").performClick()
        text("用户拒绝了这次修改", substring = true)
        assertEquals("hello", File(notes, "乙.md").readText())
    }

    /**
     * In "只读" mode the write tools are left out of the request itself. The prompt is then only
     * echoed, and no file appears.
     */
    @Test
    fun readOnlyRefusesNoteChanges() {
        askFromHome("开始")
        text("You said: 开始")
        text("只读").performClick()
        ask("create_note {\"path\": \"丙.md\", \"content\": \"x\"}")
        text("You said: create_note", substring = true)
        val tools = server.chatRequests.last().getJSONArray("tools").toString()
        assertFalse(tools.contains("\"create_note\""))
        assertFalse(File(notes, "丙.md").exists())
    }

    /**
     * Opens the drawer by its "文件栏" description and taps the note by its name without ".md".
     */
    private fun openNoteFromTree(name: String) {
        compose.onNodeWithContentDescription("文件栏").performClick()
        text(name).performClick()
        compose.waitForIdle()
    }

    /**
     * The name starts with auto, so the tool rows were saved as collapsed and the arguments stay
     * hidden until the create_note row is tapped. In "自动" mode both tools run with no dialog. The
     * change then shows in the open note after "返回" and in the tree behind "打开侧栏".
     */
    @Test
    fun autoRunsToolsAndTheTreeAndTheOpenNoteShowTheChange() {
        openNoteFromTree("甲")
        compose.onNodeWithContentDescription("更多").performClick()
        text("AI").performClick()
        text("自动").performClick()
        ask("create_note {\"path\": \"丁.md\", \"content\": \"auto\"} append_note {\"path\": \"甲.md\", \"content\": \"added by ai\"}")
        text("Tool results:", substring = true)
        assertTrue(compose.onAllNodesWithText("content = auto", substring = true).fetchSemanticsNodes().isEmpty())
        text("create_note").performClick()
        text("content = auto", substring = true)
        assertEquals("auto", File(notes, "丁.md").readText())
        assertTrue(File(notes, "甲.md").readText().endsWith("added by ai"))
        compose.onNodeWithContentDescription("返回").performClick()
        text("added by ai", substring = true)
        compose.onNodeWithContentDescription("打开侧栏").performClick()
        text("丁")
    }

    /**
     * Runs on a 900dp by 480dp landscape screen, where the test draws on the editor and then uses
     * the AI input without moving between screens.
     */
    @Test
    @Config(qualifiers = "w900dp-h480dp-land")
    fun aSelectionFromTheEditorGoesWithTheMessage() {
        openNoteFromTree("甲")
        compose.onNodeWithContentDescription("更多").performClick()
        text("AI 选区带入").performScrollTo().performClick()
        text("新对话")
        // Draw a box over the editor pane, on the left, from its middle up past its top.
        compose.onRoot().performTouchInput {
            // The points are fractions of the root: on that screen the drag runs from about (18,
            // 336)dp to (225, 24)dp over 400 ms.
            swipe(Offset(width * 0.02f, height * 0.7f), Offset(width * 0.25f, height * 0.05f), 400)
        }
        text("加入 AI 对话").performClick()
        text("已框选内容", substring = true)
        ask("改短一点")
        text("You said: 【标记内容】文件：甲.md", substring = true)
        val sent = saved().messages.first { it.role == AiRole.USER }.content!!
        // The marker names the file and a line range starting at 1, so the box reached the
        // heading; the prompt comes last.
        assertTrue(sent, sent.startsWith("【标记内容】文件：甲.md（第 1-"))
        assertTrue(sent, sent.contains("# Alpha") && sent.endsWith("改短一点"))
        // Once the message is sent, the marked selection is used up and its chip disappears.
        assertTrue(compose.onAllNodesWithText("已框选内容", substring = true).fetchSemanticsNodes().isEmpty())
    }

    /**
     * ask_user with options shows them as choices and returns the picked one. Without options, the
     * question can still be skipped.
     */
    @Test
    fun aQuestionFromTheAiIsAnsweredOrSkipped() {
        askFromHome("ask_user {\"question\": \"哪一篇？\", \"options\": [\"甲\", \"乙\"]}")
        text("AI 想确认一下")
        text("哪一篇？")
        text("乙").performClick()
        text("用户回答：乙", substring = true)

        ask("ask_user {\"question\": \"还有吗？\"}")
        text("还有吗？")
        text("跳过").performClick()
        text("用户没有回答（跳过）。", substring = true)
    }

    /**
     * Opening old-1 replaces the shown messages, new prompts go into it, and "新对话" clears to the
     * empty screen. Deleting another conversation leaves the screen as it is; deleting the open
     * one returns to the home pane.
     */
    @Test
    fun conversationsOpenStartNewAndDelete() {
        askFromHome("新的问题")
        text("You said: 新的问题")
        compose.onNodeWithContentDescription("会话列表").performClick()
        text("旧的对话").performClick()
        text("第一答")
        gone("You said: 新的问题")
        ask("接着问")
        text("You said: 接着问")
        await { runBlocking { store.load("old-1")?.messages?.size } == 4 }

        compose.onNodeWithContentDescription("新对话").performClick()
        text("让 AI 帮你读笔记、查资料、改 Markdown")

        // Deleting another conversation keeps the screen; deleting the open one closes it.
        compose.onNodeWithContentDescription("会话列表").performClick()
        text("新的问题")
        // The row is the clickable node carrying the title. Its delete icon is a child found by
        // content description, so the other row's icon cannot be hit.
        compose.onNode(hasText("新的问题") and hasClickAction()).onChildren()
            .filterToOne(hasContentDescription("删除")).performClick()
        text("删除这个会话？")
        // This matches the confirm button by exact text; the dialog title only contains "删除", so
        // it does not match.
        text("删除").performClick()
        gone("新的问题")
        assertEquals(listOf("old-1"), runBlocking { store.list().map { it.id } })
        text("旧的对话").performClick()
        text("第一答")
        compose.onNodeWithContentDescription("会话列表").performClick()
        // Only old-1 is left, so the first delete icon belongs to it.
        compose.onAllNodesWithContentDescription("删除")[0].performClick()
        text("删除").performClick()
        gone("第一答")
        // The home pane's hint, not the AI screen's, shows that deleting the open conversation
        // closed the screen.
        text("问问 AI，或让它帮你写笔记…")
        assertTrue(runBlocking { store.list() }.isEmpty())
    }

    /**
     * Sends one more prompt and confirms deletion of the same conversation so that both are
     * started before either runs. The reply is still requested, but its save must not bring the
     * deleted conversation back.
     */
    @Test
    fun theOpenConversationDeletedWhileItsReplyIsSavedStaysGone() {
        askFromHome("要删的对话")
        text("You said: 要删的对话")
        text("问问 AI，或让它帮你改笔记…").performTextInput("再说一句")
        compose.onNodeWithContentDescription("会话列表").performClick()
        compose.onNode(hasText("要删的对话") and hasClickAction()).onChildren()
            .filterToOne(hasContentDescription("删除")).performClick()
        text("删除这个会话？")
        val send = compose.onNodeWithContentDescription("发送").fetchSemanticsNode()
        val delete = compose.onNode(hasText("删除") and hasClickAction()).fetchSemanticsNode()
        // The second reply is asked for, and then the delete starts, before either runs.
        compose.runOnUiThread {
            // Calling both nodes' OnClick actions inside one runOnUiThread starts them in the same
            // turn, with no idling between them.
            send.config[SemanticsActions.OnClick].action!!()
            delete.config[SemanticsActions.OnClick].action!!()
        }
        text("问问 AI，或让它帮你写笔记…")
        await { server.chatRequests.size == 2 }
        // Gives the reply's save time to run before the store is read, so an absent conversation
        // means it was not written back.
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals(listOf("old-1"), runBlocking { store.list().map { it.id } })
        compose.onNodeWithContentDescription("文件栏").performClick()
        compose.onNodeWithContentDescription("对话").performClick()
        text("旧的对话")
        assertTrue(compose.onAllNodesWithText("要删的对话").fetchSemanticsNodes().isEmpty())
    }

    /**
     * The watcher blanked the key, so a notice appears instead of a request. "去设置" opens the
     * settings with the API Key field, and the server sees no request.
     */
    @Test
    fun withoutAKeyTheNoticeLeadsToSettings() {
        askFromHome("你好")
        text("还没有配置 DeepSeek API Key")
        text("去设置").performClick()
        text("API Key")
        assertTrue(server.chatRequests.isEmpty())
    }

    @Test
    fun aPictureGoesWithTheMessage() {
        askFromHome("开始")
        text("You said: 开始")
        val picture = File(context.cacheDir, "p.png")
        // A 40 by 30 PNG in one colour, written to the cache for the picker to return.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, picture.outputStream())
        compose.onNodeWithContentDescription("图片").performClick()
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        // The picker launch is taken from the shadow, and receiveResult hands back the file's Uri
        // with RESULT_OK.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        text("图片 1")
        ask("看图")
        // The echo reports image/jpeg even though a PNG was picked.
        text("Image: image/jpeg", substring = true)
        // The last message of the last request has array content whose second part must be an
        // image_url; the stored message keeps one image.
        val content = server.chatRequests.last().getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }
            .get("content") as JSONArray
        assertEquals("image_url", content.getJSONObject(1).getString("type"))
        assertEquals(1, saved().messages.first { it.content == "看图" }.images.size)
    }
}
