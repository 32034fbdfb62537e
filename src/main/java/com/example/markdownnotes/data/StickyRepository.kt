/*
 * Stores sticky notes as Markdown, with one file per day inside a month directory, and rewrites
 * the whole day file on every add, update or delete. Reads go through dayFiles, which walks the
 * tree newest first, and then through loadDay and parseDay, which rebuild notes from marker
 * comments and time headings. Each day's notes are listed in reverse file order, so the notes
 * added later come first.
 */
package com.example.markdownnotes.data

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class StickyRepository(context: Context) {
    private val appContext = context.applicationContext
    private val root = File(appContext.filesDir, "libraries/便签/notes").apply { mkdirs() }

    fun today(): String = DATE_FORMAT.format(Date())

    /**
     * Skips offset notes across days, then keeps up to limit; hasMore is set only when one more
     * note follows a full page. With offset 2 and limit 2 over days holding 3 and 2 notes, it
     * takes the third listed note of day one and the first of day two, then sees one more note and
     * stops.
     */
    fun loadPage(offset: Int, limit: Int, filter: StickyFilter): StickyPage {
        val start = offset.coerceAtLeast(0)
        val size = limit.coerceAtLeast(1)
        val notes = ArrayList<StickyNote>()
        var seen = 0
        var hasMore = false
        for (file in dayFiles(filter)) {
            val date = DATE_FILE.matchEntire(file.name)?.groupValues?.get(1) ?: continue
            val dayNotes = loadDay(date).asReversed()
            for (note in dayNotes) {
                // seen counts every note visited, skipped ones included, so offset is measured in
                // notes rather than days.
                if (seen++ < start) continue
                if (notes.size < size) {
                    notes.add(note)
                } else {
                    hasMore = true
                    break
                }
            }
            if (hasMore) {
                break
            }
        }
        return StickyPage(notes, hasMore)
    }

    fun loadAllNotes(limit: Int = Int.MAX_VALUE): List<StickyNote> =
        collectNotes(StickyFilter.ALL).take(limit)

    fun add(content: String, date: String = today(), time: String = currentTime()): StickyNote {
        // A random id lets update and delete find this note even when its text and time repeat
        // those of another note.
        val note = StickyNote(UUID.randomUUID().toString(), date, time, content.trim())
        val current = loadDay(date).toMutableList()
        current.add(note)
        writeDay(date, current)
        return note
    }

    /**
     * The note is looked up by id only in its own date's file, and an id missing from that file
     * raises an error.
     */
    fun update(note: StickyNote, newContent: String): StickyNote {
        val current = loadDay(note.date).toMutableList()
        val index = current.indexOfFirst { it.id == note.id }
        if (index < 0) error("找不到便签")
        val updated = current[index].copy(content = newContent.trim())
        current[index] = updated
        writeDay(note.date, current)
        return updated
    }

    fun delete(note: StickyNote) {
        val current = loadDay(note.date).filterNot { it.id == note.id }
        writeDay(note.date, current)
    }

    fun dates(): List<String> = dayFiles(StickyFilter.ALL)
        .mapNotNull { DATE_FILE.matchEntire(it.name)?.groupValues?.get(1) }

    private fun collectNotes(filter: StickyFilter): List<StickyNote> {
        val result = mutableListOf<StickyNote>()
        val today = today()
        val monthPrefix = today.substring(0, 7)
        for (file in dayFiles(filter)) {
            val date = DATE_FILE.matchEntire(file.name)?.groupValues?.get(1) ?: continue
            if (filter == StickyFilter.TODAY && date != today) continue
            if (filter == StickyFilter.MONTH && !date.startsWith(monthPrefix)) continue
            result += loadDay(date).asReversed()
        }
        return result
    }

    private fun dayFiles(filter: StickyFilter): List<File> {
        val today = today()
        val monthPrefix = today.substring(0, 7)
        // Sorting paths in descending order puts later months and days first, because the
        // zero-padded yyyy-MM and yyyy-MM-dd names sort in date order.
        return root.walkTopDown()
            .filter { it.isFile && DATE_FILE.matches(it.name) }
            .filter { file ->
                when (filter) {
                    // MONTH matches on the parent directory name, while TODAY matches on the file
                    // name.
                    StickyFilter.MONTH -> file.parentFile?.name == monthPrefix
                    StickyFilter.TODAY -> file.nameWithoutExtension == today
                    StickyFilter.ALL -> true
                }
            }
            .sortedByDescending { it.absolutePath }
            .toList()
    }

    fun loadDay(date: String): List<StickyNote> {
        val file = dayFile(date)
        if (!file.isFile) return emptyList()
        return parseDay(date, file.readText())
    }

    private fun writeDay(date: String, notes: List<StickyNote>) {
        val file = dayFile(date)
        if (notes.isEmpty()) {
            file.delete()
            // Remove the month directory once it holds no more day files
            file.parentFile?.takeIf { it.listFiles().isNullOrEmpty() }?.delete()
            return
        }
        file.parentFile?.mkdirs()
        // Each note becomes a marker line with its id, then a time heading, then its body, which
        // is the order parseDay expects.
        val text = buildString {
            appendLine("# $date 便签")
            appendLine()
            notes.forEach { note ->
                appendLine("<!-- sticky:${note.id} -->")
                appendLine("## ${note.time}")
                appendLine(note.content.trim())
                appendLine()
            }
        }
        file.writeText(text)
    }

    /**
     * Day files sit under a directory named by the first seven characters of the date, the yyyy-MM
     * part.
     */
    private fun dayFile(date: String) = File(File(root, date.substring(0, 7)), "$date.md")

    /**
     * Scans line by line: a marker stores its id as pending, and the next time heading starts a
     * note that claims that id. Body lines are gathered only after a heading, and lines that are
     * just --- are dropped.
     */
    private fun parseDay(date: String, text: String): List<StickyNote> {
        val notes = mutableListOf<StickyNote>()
        var pendingId: String? = null
        var currentId: String? = null
        var currentTime: String? = null
        val content = StringBuilder()
        var manual = 0

        // Emits the note collected so far; notes without a marker get a generated id
        fun flush() {
            val time = currentTime ?: return
            // The body is trimmed, and a note whose body ends up empty is dropped entirely.
            val body = content.toString().trim()
            if (body.isNotEmpty()) {
                // Unmarked notes get ids numbered by their position, so those ids repeat on each
                // read only while the file's unmarked notes keep their order.
                notes += StickyNote(currentId ?: "$date-manual-${manual++}", date, time, body)
            }
            content.clear()
            currentId = null
            currentTime = null
        }

        text.lineSequence().forEach { line ->
            MARKER.matchEntire(line.trim())?.let {
                flush()
                pendingId = it.groupValues[1]
                return@forEach
            }
            TIME_HEADING.matchEntire(line.trim())?.let {
                flush()
                currentId = pendingId
                pendingId = null
                currentTime = it.groupValues[1]
                return@forEach
            }
            if (currentTime != null && line.trim() != "---") {
                content.appendLine(line)
            }
        }
        // The last note has no marker or heading after it, so it is flushed here.
        flush()
        return notes
    }

    companion object {
        fun currentTime(): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        fun displayDate(date: String): String = date
    }
}
