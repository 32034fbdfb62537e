/*
 * A reminder configuration: when its prompts fire (daily, on weekdays or on given dates, at fixed
 * times or at an interval from a start time). Prompts point at it by id. It converts to and from a
 * JSONObject for ReminderStore, under the same keys that the legacy list used.
 */
package com.example.markdownnotes.reminder

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

data class ReminderTemplate(
    val id: String = UUID.randomUUID().toString(),
    val category: String = "",
    val repeat: ReminderRepeat = ReminderRepeat.DAILY,
    val weekDays: List<Int> = emptyList(),
    val dates: List<String> = emptyList(),
    val mode: ReminderMode = ReminderMode.TIMES,
    val times: List<String> = listOf("09:00"),
    val intervalValue: Int = 2,
    val intervalUnit: IntervalUnit = IntervalUnit.HOUR,
    val startTime: String = "09:00"
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("category", category)
        put("repeat", repeat.name)
        put("weekDays", JSONArray(weekDays))
        put("dates", JSONArray(dates))
        put("mode", mode.name)
        put("times", JSONArray(times))
        put("intervalValue", intervalValue)
        put("intervalUnit", intervalUnit.name)
        put("startTime", startTime)
    }

    /** For example "每周 周一、周三 09:00、18:00" or "每天 从 09:00 起每隔 2 小时". */
    fun scheduleDescription(): String {
        val days = when (repeat) {
            ReminderRepeat.DAILY -> "每天"
            // Monday first, Sunday last.
            ReminderRepeat.WEEKLY -> "每周 " + weekDays.sortedBy { (it + 5) % 7 }.joinToString("、") { weekdayLabel(it) }
            ReminderRepeat.DATES -> "指定日期 " + dates.joinToString("、")
        }
        val clock = when (mode) {
            ReminderMode.TIMES -> times.joinToString("、")
            ReminderMode.INTERVAL -> "从 $startTime 起每隔 $intervalValue " + if (intervalUnit == IntervalUnit.HOUR) "小时" else "分钟"
        }
        return "$days $clock"
    }

    companion object {
        /** A record without an id can't be linked to its prompts and is skipped. */
        fun fromJson(json: JSONObject): ReminderTemplate? {
            val id = json.optString("id").ifBlank { return null }
            return ReminderTemplate(
                id = id,
                category = json.optString("category"),
                repeat = runCatching { ReminderRepeat.valueOf(json.optString("repeat")) }.getOrDefault(ReminderRepeat.DAILY),
                weekDays = json.optJSONArray("weekDays")?.toIntList() ?: emptyList(),
                dates = json.optJSONArray("dates")?.toStringList() ?: emptyList(),
                mode = runCatching { ReminderMode.valueOf(json.optString("mode")) }.getOrDefault(ReminderMode.TIMES),
                times = json.optJSONArray("times")?.toStringList() ?: emptyList(),
                intervalValue = json.optInt("intervalValue", 2).coerceAtLeast(1),
                intervalUnit = runCatching { IntervalUnit.valueOf(json.optString("intervalUnit")) }.getOrDefault(IntervalUnit.HOUR),
                startTime = json.optString("startTime", "09:00")
            )
        }
    }
}
