/*
 * Checks the assistant's on-device state against real files and SharedPreferences.
 * ConversationStore saves, lists newest first, loads and deletes chats, and rejects unsafe ids.
 * AiConfig round-trips through prefs and clamps or defaults bad values. AiImageStore shrinks an
 * imported picture, and DeepSeekClient sends it to StandInChatServer as an image.
 */
package com.example.markdownnotes.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.markdownnotes.stubs.StandInChatServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Conversations, settings and pictures: what the assistant keeps on the device. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiStorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = StandInChatServer(null).start()

    @After
    fun stop() = server.close()

    @Test
    fun conversationsSaveListLoadAndDelete() = runBlocking {
        val store = ConversationStore(context)
        val messages = listOf(
            AiMessage(AiRole.SYSTEM, "摘要"),
            AiMessage(AiRole.USER, "  "),
            AiMessage(AiRole.USER, "第一行\n第二行"),
            AiMessage(AiRole.ASSISTANT, null, toolCalls = listOf(AiToolCall("c1", "read_note", "{\"path\":\"a.md\"}"))),
            AiMessage(AiRole.TOOL, "内容", toolCallId = "c1", toolName = "read_note"),
        )
        val older = store.save(AiConversation("older", "旧", 0, listOf(AiMessage(AiRole.USER, "早"))))
        // The 5 ms gap gives the two saves different update times, so the newest-first order in
        // list() is certain.
        Thread.sleep(5)
        // titleFrom trims the surrounding blank lines and spaces, giving the bare title.
        val saved = store.save(AiConversation("newer", ConversationStore.titleFrom("\n 标题 \n"), 0, messages))
        assertTrue(saved.updatedAt >= older.updatedAt)

        val list = store.list()
        assertEquals(listOf("newer", "older"), list.map { it.id })
        // The preview skips the blank user message and joins the next one's lines with a space.
        assertEquals("第一行 第二行", list[0].preview)
        assertEquals(saved.copy(title = "标题"), store.load("newer"))

        assertTrue(store.delete("older"))
        assertNull(store.load("older"))
        assertEquals(listOf("newer"), store.list().map { it.id })
        // Ids with a path separator, a parent step or only blanks are rejected with
        // IllegalArgumentException.
        for (bad in listOf("../x", "a\\b", " ")) {
            assertTrue(runCatching { store.save(AiConversation(bad, "t", 0, emptyList())) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test
    fun configSavesLoadsAndBuildsEndpoints() {
        val prefs = context.getSharedPreferences("ai_test", Context.MODE_PRIVATE)
        assertEquals(AiConfig(), AiConfig.load(prefs))
        AiConfig("key", " ${server.baseUrl}/ ", "m", false, 10_000).save(prefs)
        val loaded = AiConfig.load(prefs)
        // The threshold is raised on load (10_000 becomes 50_000), while the base URL is stored as
        // typed.
        assertEquals(AiConfig("key", " ${server.baseUrl}/ ", "m", false, 50_000), loaded)
        // The endpoint builders trim the spaces and the trailing slash of the base URL.
        // searchEndpoint adds /v1 only when the base does not already end in it.
        assertEquals("${server.baseUrl}/chat/completions", loaded.chatEndpoint())
        assertEquals("${server.baseUrl}/v1/tools/search", loaded.searchEndpoint())
        assertEquals("${server.baseUrl}/v1/tools/search", loaded.copy(baseUrl = "${server.baseUrl}/v1").searchEndpoint())
        // A blank base URL and an empty model load as their defaults; a threshold of 2_000_000 is
        // capped to 1_000_000.
        AiConfig(baseUrl = " ", model = "", compactionThreshold = 2_000_000).save(prefs)
        assertEquals(AiConfig(compactionThreshold = 1_000_000), AiConfig.load(prefs))
    }

    @Test
    fun pictureIsShrunkStoredAndSentAsDataUrl() = runBlocking {
        val picked = File(context.cacheDir, "picked.png")
        // 3200×800 is halved to 1600×400 on import, which keeps the aspect ratio.
        picked.outputStream().use { Bitmap.createBitmap(3200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val path = AiImageStore.import(context, Uri.fromFile(picked))!!
        assertTrue(path.startsWith(File(context.filesDir, "ai_images").path))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        File(path).inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
        assertEquals(1600 to 400, bounds.outWidth to bounds.outHeight)
        // A source that can't be opened gives null instead of throwing.
        assertNull(AiImageStore.import(context, Uri.fromFile(File(context.cacheDir, "missing.png"))))

        val config = AiConfig(apiKey = "k", baseUrl = server.baseUrl)
        // The path that doesn't exist is skipped, so the reply describes a single image. The
        // stored picture is sent as JPEG even though a PNG was picked.
        val message = AiMessage(AiRole.USER, "看图", images = listOf(path, "/no/such.jpg"))
        val reply = DeepSeekClient().chatStream(listOf(message), emptyList(), config) {}.message.content!!
        val bytes = File(path).length()
        assertEquals("You said: 看图\nImage: image/jpeg, $bytes bytes, 1600x400", reply)
    }
}
