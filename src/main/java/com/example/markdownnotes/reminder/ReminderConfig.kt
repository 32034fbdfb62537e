/*
 * Parses and validates the comma-separated HH:mm times and yyyy-MM-dd dates of a reminder, and
 * computes the next moment a ReminderTemplate should fire. nextTriggerMillis first cleans the
 * template's times through parseTimes. It then takes one of two paths: the repeating path builds
 * candidates for today and the next seven days, and the fixed-date path walks the listed dates
 * from today on. parseClock, calendarAt and parseDate turn the strings into epoch millis in the
 * default time zone, and the two formatters turn a result back into display text.
 */
package com.example.markdownnotes.reminder

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/**
 * Two-digit hour 00–23 in group 1 and minute 00–59 in group 2; the whole string must match, so
 * "9:00" is rejected and callers trim first.
 */
private val TIME_PATTERN = Regex("([01]\\d|2[0-3]):([0-5]\\d)")
/**
 * Checks the shape only; month and day ranges are enforced by the non-lenient parseDate.
 */
private val DATE_PATTERN = Regex("\\d{4}-\\d{2}-\\d{2}")

/**
 * Invalid entries are dropped rather than failing. Every kept value is zero-padded HH:mm, so the
 * string sort is also chronological, e.g. " 18:30,07:05,18:30" gives [07:05, 18:30].
 */
fun parseTimes(raw: String): List<String> {
    return raw.split(',')
        .map { it.trim() }
        .filter { TIME_PATTERN.matches(it) }
        .distinct()
        .sorted()
}

/**
 * Keeps only real calendar dates, so 2023-02-30 is dropped; zero-padded yyyy-MM-dd sorts
 * chronologically as text.
 */
fun parseDates(raw: String): List<String> {
    return raw.split(',')
        .map { it.trim() }
        .filter { DATE_PATTERN.matches(it) && parseDate(it) != null }
        .distinct()
        .sorted()
}

fun validTime(raw: String): Boolean = TIME_PATTERN.matches(raw.trim())

fun validDate(raw: String): Boolean = DATE_PATTERN.matches(raw.trim()) && parseDate(raw.trim()) != null

/**
 * Maps Calendar.DAY_OF_WEEK constants (SUNDAY=1 … SATURDAY=7) to short labels; any other value
 * yields an empty string.
 */
fun weekdayLabel(weekday: Int): String {
    return when (weekday) {
        Calendar.MONDAY -> "周一"
        Calendar.TUESDAY -> "周二"
        Calendar.WEDNESDAY -> "周三"
        Calendar.THURSDAY -> "周四"
        Calendar.FRIDAY -> "周五"
        Calendar.SATURDAY -> "周六"
        Calendar.SUNDAY -> "周日"
        else -> ""
    }
}

/**
 * Returns the earliest trigger strictly after now, or null when the search window holds none.
 */
fun nextTriggerMillis(template: ReminderTemplate, now: Long = System.currentTimeMillis()): Long? {
    // Round-trips the stored times through parseTimes so invalid, duplicate or unsorted entries
    // never reach the calculation.
    val times = parseTimes(template.times.joinToString(","))
    if (template.mode == ReminderMode.TIMES && times.isEmpty()) return null
    // Interval in minutes; an intervalValue below 1 counts as 1 unit.
    val interval = template.intervalValue.coerceAtLeast(1) * template.intervalUnit.minutes
    if (template.mode == ReminderMode.INTERVAL && interval <= 0) return null
    // A missing or malformed start time falls back to 09:00.
    val start = parseClock(template.startTime) ?: Pair(9, 0)
    val nowCal = Calendar.getInstance().apply { timeInMillis = now }

    if (template.repeat == ReminderRepeat.DAILY || template.repeat == ReminderRepeat.WEEKLY) {
        // Offsets 0..7 run from today to the same weekday next week, so a weekly reminder whose
        // only day is today still finds next week's slot once today's has passed.
        val days = if (template.repeat == ReminderRepeat.DAILY) {
            (0..7).toList()
        } else {
            (0..7).filter { dayOffset ->
                val candidate = (nowCal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, dayOffset) }
                template.weekDays.contains(candidate.get(Calendar.DAY_OF_WEEK))
            }
        }
        // Builds every candidate across the chosen days, keeps those after now and picks the
        // smallest; offset 0 can yield times already past, which the filter removes.
        return days.flatMap { dayOffset ->
            if (template.mode == ReminderMode.TIMES) {
                times.mapNotNull { item ->
                    parseClock(item)?.let { clock ->
                        calendarAt(nowCal, dayOffset, clock.first, clock.second).timeInMillis
                    }
                }
            } else {
                // Interval mode: each day's series starts at startTime and repeats every interval
                // minutes until midnight.
                val first = calendarAt(nowCal, dayOffset, start.first, start.second).timeInMillis
                if (first > now) {
                    listOf(first)
                } else {
                    val diff = now - first
                    // Steps to the first slot strictly after now. E.g. start 09:00, interval 90,
                    // now 10:00: diff 60 min, steps 0+1=1, next 10:30. At exactly 10:30, steps is
                    // 2, giving 12:00.
                    val steps = diff / (interval * 60_000L) + 1
                    val next = first + steps * interval * 60_000L
                    // Slots at or after the next midnight belong to the following day's series and
                    // are discarded here.
                    val end = calendarAt(nowCal, dayOffset + 1, 0, 0).timeInMillis
                    if (next < end) listOf(next) else emptyList()
                }
            }
        }.filter { it > now }.minOrNull()
    }

    // 指定日期：按日期、时间的顺序取第一个晚于 now 的时刻
    return template.dates.filter { it >= formatDate(nowCal.time) }.sorted().flatMap { date ->
        val base = parseDate(date) ?: return@flatMap emptyList()
        // Dates compare as text against today's yyyy-MM-dd, which orders correctly, and today
        // stays in so its remaining slots count. Dates and times are both sorted, so the first
        // candidate after now is also the earliest.
        if (template.mode == ReminderMode.TIMES) {
            times.mapNotNull { item ->
                parseClock(item)?.let { clock ->
                    Calendar.getInstance().apply {
                        // base is local midnight of the listed date; hour and minute are then set
                        // on that day.
                        timeInMillis = base
                        set(Calendar.HOUR_OF_DAY, clock.first)
                        set(Calendar.MINUTE, clock.second)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis
                }
            }
        } else {
            val first = Calendar.getInstance().apply {
                timeInMillis = base
                set(Calendar.HOUR_OF_DAY, start.first)
                set(Calendar.MINUTE, start.second)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // Same step arithmetic as the repeating branch, anchored to the listed date.
            val next = if (first > now) {
                first
            } else {
                val steps = (now - first) / (interval * 60_000L) + 1
                first + steps * interval * 60_000L
            }
            // Last millisecond of that date; next is compared inclusively against it, so a slot at
            // 23:59 still counts.
            val end = Calendar.getInstance().apply {
                timeInMillis = base
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                set(Calendar.MILLISECOND, 999)
            }.timeInMillis
            if (next <= end) listOf(next) else emptyList()
        }
    }.firstOrNull { it > now }
}

/**
 * Null means no upcoming trigger and renders as an empty string; the year is omitted.
 */
fun formatNextTrigger(millis: Long?): String {
    if (millis == null) return ""
    return SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
}

fun formatReminderTime(millis: Long): String {
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
}

/**
 * Returns null for anything TIME_PATTERN rejects, so callers skip bad entries with mapNotNull or
 * fall back.
 */
private fun parseClock(raw: String): Pair<Int, Int>? {
    val match = TIME_PATTERN.matchEntire(raw.trim()) ?: return null
    return Pair(match.groupValues[1].toInt(), match.groupValues[2].toInt())
}

/**
 * Works on a clone so the shared nowCal never moves; DAY_OF_YEAR addition rolls across month and
 * year ends.
 */
private fun calendarAt(base: Calendar, dayOffset: Int, hour: Int, minute: Int): Calendar {
    return (base.clone() as Calendar).apply {
        add(Calendar.DAY_OF_YEAR, dayOffset)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}

/**
 * Non-lenient parsing rejects impossible days instead of rolling them over, and runCatching turns
 * a parse failure into null; the result is local midnight in millis.
 */
private fun parseDate(raw: String): Long? {
    return runCatching {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
        format.parse(raw)?.time
    }.getOrNull()
}

private fun formatDate(date: Date): String {
    return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
}

/**
 * Blank entries are skipped, so the result can be shorter than the array.
 */
internal fun JSONArray.toStringList(): List<String> = (0 until length()).mapNotNull { optString(it).takeIf { value -> value.isNotBlank() } }

/**
 * Non-numeric entries read as -1 and, like any value outside the DAY_OF_WEEK range 1..7, are
 * dropped.
 */
internal fun JSONArray.toIntList(): List<Int> = (0 until length()).mapNotNull { optInt(it, -1).takeIf { value -> value in 1..7 } }
