/*
 * Calls AiToolExecutor.execute directly, one tool at a time, and checks result texts, success
 * flags and the files, reminders, alarms and calendar events the tools leave behind. A cache
 * folder of three small files is the corpus that StandInChatServer searches for web_search. Each
 * call records the paths a tool reports as changed, and the reminder tests add a calendar provider
 * and calendar permissions partway through.
 */
package com.example.markdownnotes.ai

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.provider.CalendarContract
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.reminder.CalendarRepository
import com.example.markdownnotes.reminder.ReminderRepeat
import com.example.markdownnotes.reminder.ReminderStore
import com.example.markdownnotes.stubs.CalendarStandInProvider
import com.example.markdownnotes.stubs.StandInChatServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tools that the assistant runs, on real notes, reminders and the stand-in's search. */
@RunWith(RobolectricTestRunner::class)
class AiToolExecutorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Only k.md and j.txt contain "kotlin"; x.md is there so a search has something to leave out.
     */
    private val web = File(context.cacheDir, "web").apply {
        mkdirs()
        File(this, "k.md").writeText("# Kotlin 协程\n\n介绍 kotlin 的挂起函数。\nkotlin kotlin")
        File(this, "j.txt").writeText("Java 虚拟机\nkotlin 也跑在上面")
        File(this, "x.md").writeText("# 无关\n别的内容")
    }
    private val server = StandInChatServer(web).start()
    private val repository = NoteRepository(context)
    private val client = DeepSeekClient()
    private val config = AiConfig(apiKey = "key", baseUrl = server.baseUrl)
    private val changed = mutableListOf<String>()

    @After
    fun stop() = server.close()

    /**
     * Every call uses the id "c" and the test's config unless one is passed. The change callback
     * appends to the shared changed list.
     */
    private fun AiToolExecutor.call(name: String, args: String, config: AiConfig = this@AiToolExecutorTest.config) =
        runBlocking { execute(AiToolCall("c", name, args), config) { changed.add(it) } }

    private fun note(path: String) = File(context.filesDir, "notes/$path")

    @Test
    fun noteToolsChangeTheNotesAsTheirSpecsSay() {
        val tools = AiToolExecutor(context, repository, client)
        assertEquals("当前没有任何笔记。", tools.call("list_notes", "").text)
        // The folder path is trimmed before the folder is created.
        assertEquals("已创建文件夹：工作/周报", tools.call("create_folder", "{\"path\": \" 工作/周报 \"}").text)
        assertTrue(note("工作/周报").isDirectory)
        assertEquals("已创建笔记：工作/周报/w1.md", tools.call("create_note", "{\"path\": \"工作/周报/w1.md\", \"content\": \"a\\nb\"}").text)
        // create_note refuses a path that already exists.
        assertFalse(tools.call("create_note", "{\"path\": \"工作/周报/w1.md\", \"content\": \"c\"}").success)
        tools.call("append_note", "{\"path\": \"工作/周报/w1.md\", \"content\": \"c\"}")
        assertEquals("已替换 工作/周报/w1.md 的第 2 行。", tools.call("replace_line", "{\"path\": \"工作/周报/w1.md\", \"line\": 2, \"content\": \"B\"}").text)
        assertEquals("a\nB\nc", note("工作/周报/w1.md").readText())
        assertEquals(
            AiToolResult("操作失败：行号超出范围：9/3", false),
            tools.call("replace_line", "{\"path\": \"工作/周报/w1.md\", \"line\": 9, \"content\": \"z\"}"),
        )

        // A blank name falls back to the default title, and a stray fence after the CSS is
        // dropped, so the saved code block stays closed.
        val theme = tools.call("write_css_theme", "{\"name\": \" \", \"css\": \":root { --primary: #123456; }```\"}")
        assertTrue(theme.success)
        assertEquals("# 自定义主题：自定义主题\n\n```css\n:root { --primary: #123456; }\n```\n", note("自定义主题.md").readText())
        assertFalse(tools.call("write_css_theme", "{\"css\": \"  \"}").success)

        // Paths are listed relative to notes/, and folders are not listed.
        assertEquals("笔记列表（相对 notes/）：\n- 工作/周报/w1.md\n- 自定义主题.md", tools.call("list_notes", "{}").text)
        assertEquals(
            "文件：工作/周报/w1.md（第 2-3 行，共 3 行）\n2: B\n3: c",
            tools.call("read_note", "{\"path\": \"工作/周报/w1.md\", \"start_line\": 2}").text,
        )
        // Both a missing file and arguments that aren't JSON give a failed result instead of an
        // exception.
        assertFalse(tools.call("read_note", "{\"path\": \"nope.md\"}").success)
        assertFalse(tools.call("read_note", "not json").success)
        // Each successful change reports its path once: the folder, then the create, append and
        // replace of w1.md, then the theme. The failed create and replace report nothing.
        assertEquals(listOf("工作/周报", "工作/周报/w1.md", "工作/周报/w1.md", "工作/周报/w1.md", "自定义主题.md"), changed)
    }

    @Test
    fun readNoteReadsLongNotesInPieces() {
        val tools = AiToolExecutor(context, repository, client)
        runBlocking { repository.createNoteAt("long.md", (1..400).joinToString("\n") { "L$it" }) }
        // max_lines 5 is raised to 20 lines. The last line names the 380 lines left and the
        // start_line to continue from.
        val first = tools.call("read_note", "{\"path\": \"long.md\", \"max_lines\": 5}").text.lines()
        assertEquals("文件：long.md（第 1-20 行，共 400 行）", first.first())
        assertEquals("…还有 380 行；用 start_line=21 继续读取。", first.last())
        val last = tools.call("read_note", "{\"path\": \"long.md\", \"start_line\": 390}").text.lines()
        assertEquals(listOf("文件：long.md（第 390-400 行，共 400 行）", "390: L390"), last.take(2))
        assertEquals("400: L400", last.last())
    }

    @Test
    fun webSearchGoesThroughTheStandInSearch() {
        val tools = AiToolExecutor(context, repository, client)
        val url = File(web, "k.md").toURI().toString()
        assertEquals(
            "搜索「Kotlin」：\n1. Kotlin 协程\n   $url\n   # Kotlin 协程",
            tools.call("web_search", "{\"query\": \"Kotlin\", \"count\": 1}").text,
        )
        // Without a count, the lower-case query finds both files with "kotlin", and j.txt comes
        // second.
        assertTrue(tools.call("web_search", "{\"query\": \"kotlin\"}").text.contains("2. Java 虚拟机"))
        assertEquals("没有搜到「量子」的结果。", tools.call("web_search", "{\"query\": \"量子\"}").text)
        // Search fails when the config turns it off, and specs leave the tool out when their
        // second argument is false.
        assertFalse(tools.call("web_search", "{\"query\": \"kotlin\"}", config.copy(searchEnabled = false)).success)
        assertFalse(tools.specs(AiPermission.AUTO, false).any { it.name == "web_search" })
    }

    @Test
    fun reminderAndCalendarToolsAreOfferedOnlyWhenRemindersAreOn() {
        val reminderTools = listOf("create_reminder", "list_reminders", "list_calendars", "create_calendar_reminders")
        // The constructor's reminder flag alone decides whether these tools are offered.
        val names = { on: Boolean -> AiToolExecutor(context, repository, client, on).specs(AiPermission.AUTO, true).map { it.name } }
        assertTrue(names(false).none { it in reminderTools })
        assertTrue(names(true).containsAll(reminderTools))

        val tools = AiToolExecutor(context, repository, client, remindersEnabled = true)
        val store = ReminderStore(context)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // repeat is read case-insensitively. "mon" and "Fri" become 2 and 6, and "xx" is dropped.
        tools.call("create_reminder_config", "{\"category\": \"喝水\", \"repeat\": \"Weekly\", \"weekdays\": [\"mon\", \"Fri\", \"xx\"], \"times\": [\"08:30\"]}")
        val template = store.templates().single()
        assertEquals(Triple(ReminderRepeat.WEEKLY, listOf(2, 6), listOf("08:30")), Triple(template.repeat, template.weekDays, template.times))
        // create_reminder fails for a config name that doesn't exist.
        assertFalse(tools.call("create_reminder", "{\"config_name\": \"跑步\", \"content\": \"x\"}").success)
        tools.call("create_reminder", "{\"config_name\": \"喝水\", \"content\": \"一杯\"}")
        val prompt = store.prompts().single()
        assertEquals("一杯" to template.id, prompt.content to prompt.templateId)
        // A new prompt schedules one alarm, and disabling it cancels that alarm.
        assertEquals(1, alarms.scheduledAlarms.size)
        tools.call("set_reminder_enabled", "{\"reminder_id\": \"${prompt.id}\", \"enabled\": false}")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(tools.call("list_reminders", "{}").text.contains("id=${prompt.id}｜喝水｜一杯｜关闭｜"))

        // Fails while there is neither a calendar provider nor a calendar permission.
        assertFalse(tools.call("list_calendars", "{}").success)
        Robolectric.setupContentProvider(CalendarStandInProvider::class.java, CalendarContract.AUTHORITY)
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // The item with a blank category is skipped. The other item's two times become two events
        // and a new template.
        val made = tools.call(
            "create_calendar_reminders",
            "{\"remind\": false, \"items\": [{\"category\": \"会议\", \"content\": \"周会\", \"times\": [\"10:00\", \"15:00\"]}, {\"category\": \" \", \"content\": \"x\"}]}",
        )
        assertTrue(made.text, made.text.endsWith("的 2 条日历事件。"))
        assertEquals(listOf("喝水", "会议"), store.templates().map { it.category })
        val repo = CalendarRepository(context)
        val calendar = repo.writableCalendars().single()
        assertEquals(2, repo.listEvents(calendar.id, 30, 100, true).size)
        assertEquals("已从「${calendar.name}」取消 2 条速记日程。", tools.call("delete_speednote_calendar_events", "{}").text)

        // Deleting a config also removes its prompts, so only the calendar item's prompt is left.
        tools.call("delete_reminder_config", "{\"config_id\": \"${template.id}\"}")
        assertEquals(listOf("周会"), store.prompts().map { it.content })
    }
}
