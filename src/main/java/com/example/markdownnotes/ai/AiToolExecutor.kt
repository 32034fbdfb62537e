/*
 * Turns a chat model's tool calls into actions on the user's notes, reminders, system alarms and
 * calendar. specs() offers the available tools as JSON schemas, filtered by the permission, search
 * and reminder flags. execute() parses a call's JSON arguments, dispatches by name to a
 * repository, store or helper, and returns a text result for the model. Every failure, including
 * malformed JSON, becomes a failed result rather than an exception, and long results are cut to a
 * fixed size. Mutating tools call onNotesChanged or refresh the reminder widget so the rest of the
 * app sees the change.
 */
package com.example.markdownnotes.ai

import android.content.Context
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.reminder.CalendarRepository
import com.example.markdownnotes.reminder.IntervalUnit
import com.example.markdownnotes.reminder.ReminderMode
import com.example.markdownnotes.reminder.ReminderPrompt
import com.example.markdownnotes.reminder.ReminderRepeat
import com.example.markdownnotes.reminder.ReminderScheduler
import com.example.markdownnotes.reminder.ReminderService
import com.example.markdownnotes.reminder.ReminderSettings
import com.example.markdownnotes.reminder.ReminderStore
import com.example.markdownnotes.reminder.ReminderTemplate
import com.example.markdownnotes.reminder.SystemAlarmHelper
import com.example.markdownnotes.reminder.formatNextTrigger
import com.example.markdownnotes.reminder.nextTriggerMillis
import com.example.markdownnotes.reminder.parseDates
import com.example.markdownnotes.reminder.parseTimes
import com.example.markdownnotes.widget.ReminderWidgetProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state beyond the injected collaborators; each reminder or calendar method builds a
 * fresh ReminderStore or CalendarRepository from context on every call. remindersEnabled is fixed
 * at construction and decides whether the reminder and calendar tools are offered at all.
 */
class AiToolExecutor(
    private val context: Context,
    private val repository: NoteRepository,
    private val client: DeepSeekClient,
    private val remindersEnabled: Boolean = false,
) {
    /**
     * Builds the tool list in a fixed order. Note reading and ask_user are always added,
     * web_search only when searchEnabled is set, and note-writing tools unless permission is
     * READ_ONLY. The reminder and calendar group is added only when remindersEnabled is set and
     * does not look at permission.
     */
    fun specs(permission: AiPermission, searchEnabled: Boolean): List<AiToolSpec> = buildList {
        // An empty property map yields an empty schema with an empty required list.
        add(tool("list_notes", "列出所有笔记的相对路径。", emptyMap()))
        // Only path is required; start_line and max_lines may be omitted and are clamped in
        // execute().
        add(
            tool(
                "read_note",
                "读取一篇笔记的正文，返回带行号内容；可用 start_line / max_lines 分段读取。修改前先用它确认内容和行号。",
                mapOf(
                    "path" to stringProp("相对 notes/ 的路径，如 示例/周报.md"),
                    "start_line" to intProp("从第几行开始，默认 1"),
                    "max_lines" to intProp("最多读取多少行，默认 150，最大 500"),
                ),
                listOf("path")
            )
        )
        // Only question is required, so the model may leave out options and allow_input.
        add(
            tool(
                "ask_user",
                "当需求不明确、需要用户选择方案或补充信息时提问。可以给 2-4 个选项，也可允许自由输入。",
                mapOf(
                    "question" to stringProp("要问用户的问题"),
                    "options" to arrayProp("可选项（0-4 个）", "string"),
                    "allow_input" to boolProp("除选项外是否允许自由输入，默认 true"),
                ),
                listOf("question")
            )
        )
        // This flag only controls whether the spec is offered; execute() checks
        // config.searchEnabled again when the call arrives.
        if (searchEnabled) add(
            tool(
                "web_search",
                "联网搜索最新信息，返回标题、链接和摘要。",
                mapOf(
                    "query" to stringProp("搜索词"),
                    "count" to intProp("返回条数，1-10，默认 5"),
                ),
                listOf("query")
            )
        )
        // Each tool in this group is marked mutating, and that marking must match MUTATING_TOOLS
        // in the companion, which isMutating() reads instead.
        if (permission != AiPermission.READ_ONLY) {
            add(
                tool(
                    "create_folder",
                    "在 notes/ 下新建一个文件夹，可多级，如 工作/周报。",
                    mapOf("path" to stringProp("文件夹相对路径")),
                    mutating = true
                )
            )
            // No explicit required list is passed, so tool()'s default makes both name and css
            // required.
            add(
                tool(
                    "write_css_theme",
                    "生成/覆盖自定义 CSS 主题，写入保留笔记「自定义主题.md」。CSS 建议在 :root 设置 --primary、--background、--surface、--on-surface、--surface-variant、--outline 等变量；不要写 script、@import 或外部链接。",
                    mapOf(
                        "name" to stringProp("主题名称"),
                        "css" to stringProp("完整 CSS 文本"),
                    ),
                    mutating = true
                )
            )
            add(
                tool(
                    "create_note",
                    "新建 .md 或 .html 笔记并写入完整内容；已存在会失败。",
                    mapOf(
                        "path" to stringProp("相对路径，以 .md 或 .html 结尾"),
                        "content" to stringProp("完整内容"),
                    ),
                    mutating = true
                )
            )
            add(
                tool(
                    "append_note",
                    "在已有笔记末尾追加内容，不删除原文。",
                    mapOf(
                        "path" to stringProp("笔记路径"),
                        "content" to stringProp("追加内容"),
                    ),
                    mutating = true
                )
            )
            // The required list names every key; line is 1-based, as the description tells the
            // model.
            add(
                tool(
                    "replace_line",
                    "替换笔记某一行；行号从 1 开始，必须先用 read_note 查看。",
                    mapOf(
                        "path" to stringProp("笔记路径"),
                        "line" to intProp("行号"),
                        "content" to stringProp("新的整行内容"),
                    ),
                    listOf("path", "line", "content"),
                    mutating = true
                )
            )
        }
        // Read-only tools in this group rely on tool()'s default of mutating=false; the others
        // pass mutating=true explicitly.
        if (remindersEnabled) {
            add(tool("list_reminder_configs", "列出待做提示配置：id、类型、时间规则、被多少条提示使用。", emptyMap()))
            // Only category, repeat and mode are required, so times, weekdays, dates and the
            // interval fields fall back to buildTemplate's defaults when omitted.
            add(
                tool(
                    "create_reminder_config", "创建可复用的待做配置（只含类型和时间规则）。repeat=daily/weekly/dates；mode=times/interval。",
                    reminderConfigParams(),
                    listOf("category", "repeat", "mode"),
                    mutating = true
                )
            )
            // A prompt can name its config either by config_id or by config_name; only content is
            // required, and createReminder tries the id first.
            add(
                tool(
                    "create_reminder", "用已有配置创建一条具体提示；content 是实际提示内容。",
                    mapOf(
                        "config_id" to stringProp("配置 ID"),
                        "config_name" to stringProp("或配置类型名称"),
                        "content" to stringProp("提示内容"),
                        "enabled" to boolProp("是否启用，默认 true"),
                    ),
                    listOf("content"),
                    mutating = true
                )
            )
            add(tool("list_reminders", "列出具体提示、配置、启停状态和下一次时间。", emptyMap()))
            add(
                tool(
                    "set_reminder_enabled", "开启或关闭一条提示。",
                    mapOf(
                        "reminder_id" to stringProp("提示 ID"),
                        "enabled" to boolProp("true 开启，false 关闭"),
                    ),
                    mutating = true
                )
            )
            // content is required, while enabled is optional and leaves the current state
            // untouched when absent.
            add(
                tool(
                    "update_reminder", "修改提示内容，或同时启停。",
                    mapOf(
                        "reminder_id" to stringProp("提示 ID"),
                        "content" to stringProp("新的提示内容"),
                        "enabled" to boolProp("可选：同时启停"),
                    ),
                    listOf("reminder_id", "content"),
                    mutating = true
                )
            )
            add(
                tool(
                    "delete_reminder", "删除一条提示并取消下一次提醒。",
                    mapOf("reminder_id" to stringProp("提示 ID")),
                    mutating = true
                )
            )
            add(
                tool(
                    "delete_reminder_config", "删除配置，引用它的提示也会删除。",
                    mapOf("config_id" to stringProp("配置 ID")),
                    mutating = true
                )
            )
            add(tool("get_reminder_settings", "查询后台提醒服务和静音提醒状态。", emptyMap()))
            add(
                tool(
                    "set_background_reminder_service", "开启/关闭后台提醒服务。关闭更省电，但清后台可能丢提醒。",
                    mapOf("enabled" to boolProp("true 开启，false 关闭")),
                    mutating = true
                )
            )
            add(
                tool(
                    "set_reminder_silent", "设置提醒通知是否静音（无声音、无振动、尽量不亮屏）。",
                    mapOf("silent" to boolProp("true 静音")),
                    mutating = true
                )
            )
            add(
                tool(
                    "create_system_alarm", "把一条提示的下一次时间、名称和重复星期预填到系统时钟；单次响铃用。",
                    mapOf("reminder_id" to stringProp("提示 ID")),
                    mutating = true
                )
            )
            add(
                tool(
                    "import_system_alarms", "批量提交系统时钟：每天/每周按每个时间点创建重复闹钟；指定日期/间隔只能下一次。",
                    emptyMap(),
                    mutating = true
                )
            )
            // Declared without parameters; calendar permission is checked only at execution, where
            // a failed result tells the user how to grant it.
            add(
                tool(
                    "list_calendars", "列出可写系统日历（需要 READ_CALENDAR/WRITE_CALENDAR）。",
                    emptyMap()
                )
            )
            add(
                tool(
                    "list_calendar_events", "查看系统日历里未来的日程（可只看速记创建的事件）。",
                    mapOf(
                        "calendar_id" to intProp("可选；不填使用第一个可写日历"),
                        "days_ahead" to intProp("未来天数，默认 30"),
                        "limit" to intProp("最多返回条数，默认 100"),
                        "only_speednote" to boolProp("是否只返回速记创建的日程，默认 false"),
                    )
                )
            )
            add(
                tool(
                    "delete_calendar_event", "取消一条速记创建的系统日历日程；不会删除用户自己的日程。",
                    mapOf("event_id" to intProp("日程 ID")),
                    mutating = true
                )
            )
            add(
                tool(
                    "delete_speednote_calendar_events", "批量取消当前日历中所有由速记创建的日程。",
                    mapOf("calendar_id" to intProp("可选；不填使用第一个可写日历")),
                    mutating = true
                )
            )
            add(
                tool(
                    "import_reminders_to_calendar", "把所有启用提示批量写入系统日历（每天/每周/指定日期）。remind=false 可只建日程不响铃。",
                    mapOf(
                        "calendar_id" to intProp("可选；不填使用第一个可写日历"),
                        "remind" to boolProp("是否创建响铃提醒，默认 true"),
                    ),
                    mutating = true
                )
            )
            // The schema for items is written by hand because arrayProp only describes arrays of
            // one primitive type. Inside each item only category and content are required. repeat,
            // weekdays, dates and times fall back to buildTemplate's defaults.
            add(
                tool(
                    "create_calendar_reminders", "批量创建提示并同时写入系统日历；未来几天/每天/每周/指定日期优先用这个。",
                    mapOf(
                        "calendar_id" to intProp("可选；不填使用第一个可写日历"),
                        "remind" to boolProp("是否创建响铃提醒，默认 true"),
                        "items" to JSONObject()
                            .put("type", "array")
                            .put("description", "要创建的提示列表")
                            .put(
                                "items",
                                JSONObject()
                                    .put("type", "object")
                                    .put(
                                        "properties",
                                        JSONObject()
                                            .put("category", stringProp("提示类型"))
                                            .put("content", stringProp("提示内容"))
                                            .put("repeat", stringProp("daily / weekly / dates"))
                                            .put("weekdays", arrayProp("weekly 时 mon/tue/wed/thu/fri/sat/sun", "string"))
                                            .put("dates", arrayProp("dates 时 yyyy-MM-dd", "string"))
                                            .put("times", arrayProp("HH:mm 时间点", "string"))
                                    )
                                    .put("required", JSONArray().put("category").put("content"))
                            ),
                    ),
                    listOf("items"),
                    mutating = true
                )
            )
        }
    }

    /**
     * Reads the static MUTATING_TOOLS set, not the mutating flag built in specs(). A new writing
     * tool must be added to both places, or this method reports it as non-mutating.
     */
    fun isMutating(name: String): Boolean = name in MUTATING_TOOLS

    /**
     * Runs one tool call and always returns a result instead of throwing. Argument parsing errors,
     * unknown names and any Exception from a repository all become failed results carrying the
     * exception message. onNotesChanged receives the path that was actually written.
     */
    suspend fun execute(
        call: AiToolCall,
        config: AiConfig,
        onNotesChanged: (String) -> Unit,
    ): AiToolResult {
        // The try expression yields the result. A return inside it leaves execute() directly and
        // skips the length cap below; every such return carries a short fixed message or a path.
        val result = try {
            // Blank arguments are treated as an empty object; malformed JSON throws and is
            // reported through the catch.
            val args = JSONObject(call.arguments.ifBlank { "{}" })
            when (call.name) {
                "list_notes" -> {
                    // Each path goes on its own bullet line; an empty list gets a plain message
                    // instead of an empty header.
                    val paths = repository.listNotePaths()
                    AiToolResult(
                        if (paths.isEmpty()) "当前没有任何笔记。"
                        else "笔记列表（相对 notes/）：\n" + paths.joinToString("\n") { "- $it" }
                    )
                }

                "read_note" -> {
                    val path = args.optString("path").trim()
                    // A null from readNumbered means the note was not found, and the call ends as
                    // a failed result.
                    val content = repository.readNumbered(path)
                        ?: return AiToolResult("找不到笔记：$path", false)
                    // split always yields at least one element, so an empty note counts as one
                    // line and the ranges below stay valid.
                    val lines = content.split('\n')
                    // start is clamped to 1..line count; for example, start_line=0 becomes 1, and
                    // start_line=999 on a 40-line note becomes 40.
                    val start = args.optInt("start_line", 1).coerceIn(1, lines.size.coerceAtLeast(1))
                    // max_lines is clamped to 20..500, so a request for 5 lines still reads 20 and
                    // a request for 1000 reads 500.
                    val maxLines = args.optInt("max_lines", 150).coerceIn(20, 500)
                    // end is inclusive and never passes the last line; for example, 400 lines with
                    // start 1 and max 150 gives end 150.
                    val end = (start + maxLines - 1).coerceAtMost(lines.size)
                    // When lines remain, the tail tells the model how many are left and where to
                    // resume. In the example above it reports 250 more lines and start_line=151.
                    // Starting at 390 with max 150 reaches end 400 and adds nothing.
                    val more = if (end < lines.size) {
                        "\n…还有 ${lines.size - end} 行；用 start_line=${end + 1} 继续读取。"
                    } else ""
                    // subList takes start-1 because start is 1-based and subList's end is
                    // exclusive, so it returns exactly lines start..end.
                    AiToolResult("文件：$path（第 $start-$end 行，共 ${lines.size} 行）\n" + lines.subList(start - 1, end).joinToString("\n") + more)
                }

                "web_search" -> {
                    // Checks the live config, independent of the searchEnabled argument given to
                    // specs().
                    if (!config.searchEnabled) return AiToolResult("网页搜索已在设置中关闭。", false)
                    val query = args.optString("query").trim()
                    // count is clamped to 1..10 before the client is called.
                    val count = args.optInt("count", 5).coerceIn(1, 10)
                    val results = client.search(query, count, config)
                    // No hits is reported as a successful result with a no-results message, not as
                    // a failure.
                    if (results.isEmpty()) return AiToolResult("没有搜到「$query」的结果。")
                    // Hits are numbered from 1, with title, URL and summary on indented lines and
                    // a blank line between hits.
                    AiToolResult(
                        "搜索「$query」：\n" + results.mapIndexed { i, item ->
                            "${i + 1}. ${item.title}\n   ${item.url}\n   ${item.summary}"
                        }.joinToString("\n\n")
                    )
                }

                "create_folder" -> {
                    val path = args.optString("path").trim()
                    // createFolderAt returns the path it used, and that path is reported and
                    // passed to onNotesChanged.
                    val actual = repository.createFolderAt(path)
                    onNotesChanged(actual)
                    AiToolResult("已创建文件夹：$actual")
                }

                "write_css_theme" -> {
                    // A blank theme name falls back to a default title.
                    val name = args.optString("name").trim().ifBlank { "自定义主题" }
                    val css = args.optString("css").trim()
                    // Empty CSS and CSS over 20000 characters are rejected by throwing, which the
                    // catch turns into a failed result.
                    if (css.isBlank()) throw IllegalArgumentException("CSS 不能为空")
                    if (css.length > 20000) throw IllegalArgumentException("CSS 太长（最多 20000 字符）")
                    // The theme always goes to this one fixed note path, so each call replaces the
                    // previous theme note's content.
                    val path = "\u81ea\u5b9a\u4e49\u4e3b\u9898.md"
                    // Triple backticks are stripped from the CSS so it cannot close the
                    // surrounding fenced code block early.
                    val content = "# 自定义主题：$name\n\n```css\n${css.replace("```", "")}\n```\n"
                    repository.save(path, content)
                    onNotesChanged(path)
                    AiToolResult("已写入「$path」。请去 设置 → 自定义 CSS 主题 → 从笔记读取 → 保存并应用。")
                }

                "create_note" -> {
                    val path = args.optString("path").trim()
                    val content = args.optString("content")
                    // The returned path, not the requested one, is reported and handed to
                    // onNotesChanged.
                    val actual = repository.createNoteAt(path, content)
                    onNotesChanged(actual)
                    AiToolResult("已创建笔记：$actual")
                }

                "append_note" -> {
                    val path = args.optString("path").trim()
                    // content is not trimmed, so leading or trailing newlines sent by the model
                    // are kept.
                    repository.appendTo(path, args.optString("content"))
                    onNotesChanged(path)
                    AiToolResult("已追加到：$path")
                }

                "replace_line" -> {
                    val path = args.optString("path").trim()
                    // A missing line argument becomes -1 and is passed to replaceLine as is.
                    val line = args.optInt("line", -1)
                    repository.replaceLine(path, line, args.optString("content"))
                    onNotesChanged(path)
                    AiToolResult("已替换 $path 的第 $line 行。")
                }

                "list_reminder_configs" -> reminderConfigs()
                "create_reminder_config" -> createReminderConfig(args)
                "create_reminder" -> createReminder(args)
                "set_reminder_silent" -> {
                    // A missing silent flag means silent.
                    val silent = args.optBoolean("silent", true)
                    ReminderSettings.setNotificationsSilent(context, silent)
                    AiToolResult("提醒通知已${if (silent) "静音" else "恢复声音/振动"}")
                }
                "delete_reminder" -> deleteReminder(args)
                "create_system_alarm" -> createSystemAlarm(args)
                "delete_calendar_event" -> deleteCalendarEvent(args)
                "update_reminder" -> updateReminder(args)
                "list_reminders" -> listReminders()
                "import_reminders_to_calendar" -> importCalendar(args)
                "list_calendars" -> listCalendars()
                "get_reminder_settings" -> AiToolResult(
                    "后台提醒服务：${if (ReminderSettings.backgroundServiceEnabled(context)) "开启" else "关闭"}\n通知静音：${if (ReminderSettings.notificationsSilent(context)) "是" else "否"}"
                )

                "set_background_reminder_service" -> {
                    // Persists the setting first, then starts or stops the service to match it; a
                    // missing flag means enable.
                    val enabled = args.optBoolean("enabled", true)
                    ReminderSettings.setBackgroundServiceEnabled(context, enabled)
                    if (enabled) ReminderService.startIfNeeded(context) else ReminderService.stop(context)
                    AiToolResult("后台提醒服务已${if (enabled) "开启" else "关闭"}")
                }

                "list_calendar_events" -> listCalendarEvents(args)
                "delete_speednote_calendar_events" -> deleteSpeednoteCalendarEvents(args)
                "create_calendar_reminders" -> createCalendarReminders(args)
                "import_system_alarms" -> importSystemAlarms()
                "set_reminder_enabled" -> setReminderEnabled(args)
                "delete_reminder_config" -> deleteReminderConfig(args)
                else -> AiToolResult("未知工具：${call.name}", false)
            }
        } catch (e: Exception) {
            // Falls back to the exception's class name when it has no message.
            AiToolResult("操作失败：${e.message ?: e.javaClass.simpleName}", false)
        }
        // 截断过长的结果
        return if (result.text.length > MAX_RESULT_CHARS) {
            // Cuts the text to MAX_RESULT_CHARS and then appends a notice, so the final text can
            // run slightly past the cap.
            result.copy(text = result.text.take(MAX_RESULT_CHARS) + "\n…（工具结果过长，已截断）")
        } else result
    }

    /**
     * Lists every config with the number of prompts whose templateId points at it; an unused
     * config shows 0.
     */
    private fun reminderConfigs(): AiToolResult {
        val store = ReminderStore(context)
        val templates = store.templates()
        val prompts = store.prompts()
        if (templates.isEmpty()) return AiToolResult("还没有提示配置。")
        return AiToolResult(
            "提示配置：\n" + templates.joinToString("\n") { t ->
                val c = prompts.count { it.templateId == t.id }
                "- id=${t.id}｜${t.category}｜${t.scheduleDescription()}｜被 $c 条提示使用"
            }
        )
    }

    /**
     * Always creates a new config under a random UUID. buildTemplate returns null only for a blank
     * category, which is turned into an error here.
     */
    private fun createReminderConfig(args: JSONObject): AiToolResult {
        val template = buildTemplate(args, UUID.randomUUID().toString(), null)
            ?: throw IllegalArgumentException("配置参数无效")
        ReminderStore(context).saveTemplate(template)
        return AiToolResult("已创建配置：${template.category}（id=${template.id}）\n时间：${template.scheduleDescription()}")
    }

    private fun createReminder(args: JSONObject): AiToolResult {
        val store = ReminderStore(context)
        // Looks the config up by id first, then falls back to the first config whose category
        // equals config_name. Blank values count as absent, and if neither matches the call fails.
        // Duplicate category names resolve to whichever comes first in templates().
        val template = args.optString("config_id").trim().ifBlank { null }
            ?.let { store.getTemplate(it) }
            ?: args.optString("config_name").trim().ifBlank { null }
                ?.let { name -> store.templates().firstOrNull { it.category == name } }
            ?: throw IllegalArgumentException("找不到配置")
        val content = args.optString("content").trim()
        if (content.isBlank()) throw IllegalArgumentException("content 不能为空")
        // enabled defaults to true. The prompt is saved before scheduling, and a disabled prompt
        // is stored without being scheduled.
        val prompt = ReminderPrompt(
            UUID.randomUUID().toString(), template.id, content, args.optBoolean("enabled", true)
        )
        store.savePrompt(prompt)
        if (prompt.enabled) ReminderScheduler.schedule(context, prompt, template)
        // Refreshes the widget after every reminder change so it matches the store.
        ReminderWidgetProvider.notifyChanged(context)
        return AiToolResult("已创建提示：${template.category} / $content（id=${prompt.id}）")
    }

    private fun listReminders(): AiToolResult {
        val store = ReminderStore(context)
        val prompts = store.prompts()
        if (prompts.isEmpty()) return AiToolResult("还没有具体提示。")
        return AiToolResult(
            "待做提示：\n" + prompts.joinToString("\n") { p ->
                val t = store.getTemplate(p.templateId)
                // Prompts whose config no longer exists are still listed, with a placeholder
                // category and no next trigger time.
                val category = t?.category ?: "配置已删除"
                val next = if (t != null) "下一次 ${formatNextTrigger(nextTriggerMillis(t))}" else ""
                "- id=${p.id}｜$category｜${p.content}｜${if (p.enabled) "开启" else "关闭"}｜$next"
            }
        )
    }

    private fun updateReminder(args: JSONObject): AiToolResult {
        val store = ReminderStore(context)
        val id = args.optString("reminder_id").trim()
        val prompt = store.getPrompt(id) ?: throw IllegalArgumentException("找不到提示")
        // content keeps the old value when its key is absent. enabled changes only when its key is
        // present, because optBoolean would otherwise read a missing key as false and switch the
        // prompt off.
        val updated = prompt.copy(
            content = args.optString("content", prompt.content).trim(),
            enabled = if (args.has("enabled")) args.optBoolean("enabled") else prompt.enabled
        )
        store.savePrompt(updated)
        val template = store.getTemplate(updated.templateId)
        // Reschedules only when the prompt is enabled and its config still exists. Otherwise it
        // cancels, so a prompt whose config is gone ends up with nothing scheduled even if
        // enabled.
        if (updated.enabled && template != null) ReminderScheduler.schedule(context, updated, template)
        else ReminderScheduler.cancel(context, id)
        ReminderWidgetProvider.notifyChanged(context)
        return AiToolResult("已更新提示：${updated.content}")
    }

    private fun setReminderEnabled(args: JSONObject): AiToolResult {
        val store = ReminderStore(context)
        val id = args.optString("reminder_id").trim()
        val prompt = store.getPrompt(id) ?: throw IllegalArgumentException("找不到提示")
        // A missing enabled argument turns the prompt on.
        val enabled = args.optBoolean("enabled", true)
        val updated = prompt.copy(enabled = enabled)
        store.savePrompt(updated)
        val template = store.getTemplate(updated.templateId)
        if (enabled && template != null) ReminderScheduler.schedule(context, updated, template)
        else ReminderScheduler.cancel(context, id)
        ReminderWidgetProvider.notifyChanged(context)
        return AiToolResult("已${if (enabled) "开启" else "关闭"}提示：${updated.content}")
    }

    private fun deleteReminder(args: JSONObject): AiToolResult {
        val store = ReminderStore(context)
        val id = args.optString("reminder_id").trim()
        // Fetches the prompt first, so an unknown id fails and the deleted content can be echoed
        // back.
        val prompt = store.getPrompt(id) ?: throw IllegalArgumentException("找不到提示")
        // Cancels the scheduled trigger before the stored prompt is removed.
        ReminderScheduler.cancel(context, id)
        store.deletePrompt(id)
        ReminderWidgetProvider.notifyChanged(context)
        return AiToolResult("已删除提示：${prompt.content}")
    }

    private fun deleteReminderConfig(args: JSONObject): AiToolResult {
        val store = ReminderStore(context)
        val id = args.optString("config_id").trim()
        val template = store.getTemplate(id) ?: throw IllegalArgumentException("找不到配置")
        // Cancels the schedule of every prompt that uses this config before the config itself is
        // deleted.
        store.promptsUsing(id).forEach { ReminderScheduler.cancel(context, it.id) }
        store.deleteTemplate(id)
        ReminderWidgetProvider.notifyChanged(context)
        return AiToolResult("已删除配置：${template.category}，关联提示也已删除")
    }

    private fun createSystemAlarm(args: JSONObject): AiToolResult {
        val store = ReminderStore(context)
        val prompt = store.getPrompt(args.optString("reminder_id").trim())
            ?: throw IllegalArgumentException("找不到提示")
        val template = store.getTemplate(prompt.templateId) ?: throw IllegalArgumentException("找不到配置")
        // A false return from SystemAlarmHelper.create is reported as the clock app being
        // unavailable, as a failed result.
        return if (SystemAlarmHelper.create(context, template, prompt)) {
            AiToolResult("已打开系统时钟并预填：${template.category}·${prompt.content}")
        } else AiToolResult("系统时钟 App 不可用。", false)
    }

    private fun importSystemAlarms(): AiToolResult {
        val store = ReminderStore(context)
        val templates = store.templates()
        // Pairs each enabled prompt with its config and drops prompts whose config is gone; each
        // lookup scans the template list.
        val pairs = store.prompts().filter { it.enabled }.mapNotNull { prompt ->
            templates.firstOrNull { it.id == prompt.templateId }?.let { it to prompt }
        }
        if (pairs.isEmpty()) return AiToolResult("没有已启用的提示。")
        // The reported number is whatever createBatch returns, not the number of pairs submitted.
        val count = SystemAlarmHelper.createBatch(context, pairs)
        return AiToolResult("已提交 $count 条系统闹钟（每天/每周按时间点重复）。")
    }

    private fun listCalendars(): AiToolResult {
        val repo = CalendarRepository(context)
        // Permission is checked before any calendar query; without it the call fails with
        // instructions for the user.
        if (!repo.hasPermission()) {
            return AiToolResult("没有日历权限。请到待做页点「系统日历」并允许日历读写。", false)
        }
        val calendars = repo.writableCalendars()
        if (calendars.isEmpty()) {
            // With no writable calendar, it tries to create a local one and reports it. Only if
            // that also returns null does it say none is available.
            val local = repo.ensureWritableCalendar()
            if (local != null) return AiToolResult("已创建本地日历：${local.name}（id=${local.id}）")
            return AiToolResult("没有可写的系统日历，请先在系统日历中添加账户。")
        }
        return AiToolResult(
            "可写日历：\n" + calendars.joinToString("\n") { "- id=${it.id}｜${it.name}｜${it.accountName}" }
        )
    }

    private fun listCalendarEvents(args: JSONObject): AiToolResult {
        val repo = CalendarRepository(context)
        if (!repo.hasPermission()) {
            return AiToolResult("没有日历权限，请先到待做页点「系统日历」授权。", false)
        }
        // An absent, zero or negative calendar_id becomes null, leaving the choice of calendar to
        // calendarForWrite.
        val calendar = repo.calendarForWrite(args.optLong("calendar_id", 0).takeIf { it > 0 })
            ?: return AiToolResult("没有可写的系统日历。", false)
        // days_ahead and limit are passed through unclamped; only_speednote defaults to false.
        val events = repo.listEvents(
            calendar.id,
            args.optInt("days_ahead", 30),
            args.optInt("limit", 100),
            args.optBoolean("only_speednote", false),
        )
        if (events.isEmpty()) return AiToolResult("日历「${calendar.name}」没有符合条件的日程。")
        // Builds a new formatter on each call; start times are shown as month-day hour:minute.
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        // Events whose description begins with this app's fixed marker prefix are labelled as its
        // own, and all others as other.
        return AiToolResult(
            "日历「${calendar.name}」未来日程：\n" + events.joinToString("\n") { event ->
                val source = if (event.description.startsWith("速记待做：")) "速记" else "其他"
                "- id=${event.id}｜${fmt.format(Date(event.start))}｜${event.title}｜$source"
            }
        )
    }

    private fun deleteCalendarEvent(args: JSONObject): AiToolResult {
        val repo = CalendarRepository(context)
        if (!repo.hasPermission()) return AiToolResult("没有日历权限。", false)
        val id = args.optLong("event_id", -1)
        // An absent event_id reads as -1 and is rejected together with zero.
        if (id <= 0) return AiToolResult("event_id 无效。", false)
        // deleteSpeednoteEvent returning false covers both a missing event and one the app did not
        // create, and both get the same failed result.
        return if (repo.deleteSpeednoteEvent(id)) AiToolResult("已取消系统日历日程 id=$id。")
        else AiToolResult("删除失败：日程不存在，或不是速记创建的日程。", false)
    }

    private fun deleteSpeednoteCalendarEvents(args: JSONObject): AiToolResult {
        val repo = CalendarRepository(context)
        if (!repo.hasPermission()) return AiToolResult("没有日历权限。", false)
        val calendar = repo.calendarForWrite(args.optLong("calendar_id", 0).takeIf { it > 0 })
            ?: return AiToolResult("没有可写的系统日历。", false)
        val count = repo.deleteAllSpeednoteEvents(calendar.id)
        return AiToolResult("已从「${calendar.name}」取消 $count 条速记日程。")
    }

    private fun importCalendar(args: JSONObject): AiToolResult {
        val repo = CalendarRepository(context)
        if (!repo.hasPermission()) {
            return AiToolResult("没有日历权限，请先到待做页点「系统日历」授权。", false)
        }
        val calendar = repo.calendarForWrite(args.optLong("calendar_id", 0).takeIf { it > 0 })
            ?: return AiToolResult("没有可写的系统日历。", false)
        val store = ReminderStore(context)
        val templates = store.templates()
        // Same pairing as importSystemAlarms: only enabled prompts whose config still exists are
        // kept.
        val pairs = store.prompts().filter { it.enabled }.mapNotNull { prompt ->
            templates.firstOrNull { it.id == prompt.templateId }?.let { it to prompt }
        }
        if (pairs.isEmpty()) return AiToolResult("没有已启用的提示。")
        // Groups prompts by config so each config is written once with all of its prompts. For
        // example, three enabled prompts, two on config A and one on B, make two createForPrompts
        // calls, and their event counts are summed.
        val count = pairs.groupBy({ it.first }, { it.second }).map { (template, prompts) ->
            repo.createForPrompts(
                template, prompts, calendar.id,
                remind = args.optBoolean("remind", true),
            )
        }.sum()
        return AiToolResult("已向日历「${calendar.name}」写入 $count 条事件。")
    }

    /**
     * For each item it creates a brand-new config and prompt, schedules the prompt, and writes it
     * to the calendar. Nothing is shared between items, so two identical items produce two
     * configs.
     */
    private fun createCalendarReminders(args: JSONObject): AiToolResult {
        val repo = CalendarRepository(context)
        if (!repo.hasPermission()) {
            return AiToolResult("没有日历权限，请先到待做页点「系统日历」授权。", false)
        }
        val calendar = repo.calendarForWrite(args.optLong("calendar_id", 0).takeIf { it > 0 })
            ?: return AiToolResult("没有可写的系统日历。", false)
        // A missing or non-array items value fails; an empty array succeeds with a count of 0.
        val items = args.optJSONArray("items") ?: return AiToolResult("items 不能为空", false)
        val store = ReminderStore(context)
        var count = 0
        for (i in 0 until items.length()) {
            // Non-object entries, and entries with a blank category or content, are skipped
            // without failing the rest of the batch.
            val item = items.optJSONObject(i) ?: continue
            val category = item.optString("category").trim()
            val content = item.optString("content").trim()
            if (category.isBlank() || content.isBlank()) continue
            // The item itself serves as the argument object for buildTemplate. The item schema has
            // no mode field, so mode falls back to times unless the item sends one anyway.
            val template = buildTemplate(item, UUID.randomUUID().toString(), null) ?: continue
            store.saveTemplate(template)
            val prompt = ReminderPrompt(UUID.randomUUID().toString(), template.id, content)
            store.savePrompt(prompt)
            ReminderScheduler.schedule(context, prompt, template)
            // count totals the events that createForPrompt reports, not the number of prompts
            // created.
            count += repo.createForPrompt(
                calendar.id, template, prompt,
                remind = args.optBoolean("remind", true),
            )
        }
        // The widget is refreshed once, after the whole batch.
        ReminderWidgetProvider.notifyChanged(context)
        return AiToolResult("已创建提示并写入 ${calendar.name} 的 $count 条日历事件。")
    }


    /**
     * Builds a template from loosely typed JSON, taking each missing field from existing and then
     * from fixed defaults. Both callers here pass null, so the defaults are daily repeat, times
     * mode at 09:00, and an interval of 2 hours from 09:00. Returns null only when the category is
     * blank.
     */
    private fun buildTemplate(args: JSONObject, id: String, existing: ReminderTemplate?): ReminderTemplate? {
        val category = args.optString("category", existing?.category.orEmpty()).trim()
        if (category.isBlank()) return null
        // Matching ignores case. Unknown repeat words fall back to DAILY, and both date and dates
        // select DATES.
        val repeat = when (args.optString("repeat", existing?.repeat?.name?.lowercase() ?: "daily").lowercase()) {
            "weekly" -> ReminderRepeat.WEEKLY
            "date", "dates" -> ReminderRepeat.DATES
            else -> ReminderRepeat.DAILY
        }
        // Weekdays are numbered from Sunday as 1 through Saturday as 7.
        val mapDay = mapOf("mon" to 2, "tue" to 3, "wed" to 4, "thu" to 5, "fri" to 6, "sat" to 7, "sun" to 1)
        // Unknown day names are dropped and duplicates removed; for example, [Mon, mon, xyz] gives
        // [2]. A present but empty array yields an empty list rather than the existing days.
        val weekdays = args.optJSONArray("weekdays")?.let { array ->
            (0 until array.length()).mapNotNull { mapDay[array.optString(it).lowercase()] }.distinct()
        } ?: existing?.weekDays.orEmpty()
        // The array entries are joined with commas so parseDates can read them as one string.
        val dates = args.optJSONArray("dates")?.let { array ->
            parseDates((0 until array.length()).joinToString(",") { array.optString(it) })
        } ?: existing?.dates.orEmpty()
        // Only the word interval, in any case, selects INTERVAL; anything else, including a
        // missing value, is TIMES.
        val mode = if (args.optString("mode", existing?.mode?.name?.lowercase() ?: "times").lowercase() == "interval")
            ReminderMode.INTERVAL else ReminderMode.TIMES
        // Times are joined with commas for parseTimes; if parsing leaves nothing, the ifEmpty
        // below restores 09:00.
        val times = args.optJSONArray("times")?.let { array ->
            parseTimes((0 until array.length()).joinToString(",") { array.optString(it) })
        } ?: existing?.times ?: listOf("09:00")
        // An interval_value below 1 is raised to 1. An interval_unit starting with m means minutes
        // and anything else hours. start_time is passed through without parsing.
        return ReminderTemplate(
            id, category, repeat, weekdays, dates, mode,
            times.ifEmpty { listOf("09:00") },
            args.optInt("interval_value", existing?.intervalValue ?: 2).coerceAtLeast(1),
            if (args.optString("interval_unit", existing?.intervalUnit?.name?.lowercase() ?: "hour").lowercase().startsWith("m"))
                IntervalUnit.MINUTE
            else IntervalUnit.HOUR,
            args.optString("start_time", existing?.startTime ?: "09:00")
        )
    }

    /**
     * Shared parameter schema for create_reminder_config; because that tool passes an explicit
     * required list, the interval and date fields here stay optional.
     */
    private fun reminderConfigParams(): Map<String, JSONObject> = mapOf(
        "category" to stringProp("提示类型名称"),
        "repeat" to stringProp("daily / weekly / dates"),
        "weekdays" to arrayProp("weekly 时 mon/tue/wed/thu/fri/sat/sun", "string"),
        "dates" to arrayProp("dates 时 yyyy-MM-dd", "string"),
        "mode" to stringProp("times / interval"),
        "times" to arrayProp("times 模式 HH:mm", "string"),
        "interval_value" to intProp("interval 模式每隔多少"),
        "interval_unit" to stringProp("minute / hour"),
        "start_time" to stringProp("interval 模式开始 HH:mm")
    )

    companion object {
        // Cap on the length of the result text sent back to the model.
        private const val MAX_RESULT_CHARS = 12000
        // Tools that change data; this set must list every tool that specs() marks mutating.
        private val MUTATING_TOOLS = setOf(
            "create_folder", "create_note", "append_note", "replace_line", "write_css_theme",
            "create_reminder_config", "create_reminder", "set_reminder_enabled", "update_reminder", "delete_reminder",
            "delete_reminder_config", "set_background_reminder_service",
            "set_reminder_silent", "create_system_alarm", "import_system_alarms", "delete_calendar_event",
            "delete_speednote_calendar_events", "import_reminders_to_calendar", "create_calendar_reminders"
        )

        /** 把工具参数转成易读的「键 = 值」文本。 */
        fun prettyArguments(call: AiToolCall): String = runCatching {
            // Invalid JSON makes runCatching fall back to the raw argument string.
            val json = JSONObject(call.arguments.ifBlank { "{}" })
            // Each value is turned into text and cut to 160 characters plus an ellipsis; nested
            // objects and arrays appear as their JSON text.
            val lines = json.keys().asSequence().map { key ->
                val value = json.opt(key)?.toString().orEmpty()
                "$key = ${if (value.length > 160) value.take(160) + "…" else value}"
            }.toList()
            // An empty object produces a single placeholder line instead of blank text.
            lines.ifEmpty { listOf("（无参数）") }.joinToString("\n")
        }.getOrDefault(call.arguments)
    }

    /**
     * Unless required is given, every property becomes required.
     */
    private fun tool(
        name: String,
        description: String,
        properties: Map<String, JSONObject>,
        required: List<String> = properties.keys.toList(),
        mutating: Boolean = false,
    ) = AiToolSpec(name, description, schema(properties, required), mutating)

    private fun stringProp(description: String) =
        JSONObject().put("type", "string").put("description", description)

    private fun intProp(description: String) =
        JSONObject().put("type", "integer").put("description", description)

    private fun boolProp(description: String) =
        JSONObject().put("type", "boolean").put("description", description)

    /**
     * Declares an array whose items all share one primitive type.
     */
    private fun arrayProp(description: String, type: String) = JSONObject()
        .put("type", "array")
        .put("description", description)
        .put("items", JSONObject().put("type", type))

    /**
     * Produces a JSON Schema object with the given properties and required names, the shape stored
     * in each AiToolSpec.
     */
    private fun schema(properties: Map<String, JSONObject>, required: List<String>) =
        JSONObject()
            .put("type", "object")
            .put("properties", JSONObject().also { obj -> properties.forEach { obj.put(it.key, it.value) } })
            .put("required", JSONArray(required))
}
