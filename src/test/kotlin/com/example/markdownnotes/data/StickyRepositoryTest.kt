/*
 * Checks StickyRepository, which keeps notes as Markdown day files under libraries/便签/notes, one
 * folder per month. Notes are added, edited and deleted through the repository, then the raw file
 * text and the paged, filtered listings are compared. The second test writes a day file by hand to
 * check how loosely formatted entries are parsed.
 */
package com.example.markdownnotes.data

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StickyRepositoryTest {

    private val context = RuntimeEnvironment.getApplication()
    private val repo = StickyRepository(context)
    private val root = File(context.filesDir, "libraries/便签/notes")

    @Test
    fun notesAreKeptInDayFilesAndPagedByFilter() {
        val today = repo.today()
        // Another day in the current month: the 1st, or the 2nd when today is the 1st. For
        // example, 2026-12-16 gives 2026-12-01.
        val otherDay = today.substring(0, 8) + if (today.endsWith("-01")) "02" else "01"
        val first = repo.add("first", time = "08:00")
        repo.add("second", time = "09:00")
        repo.add("same month", date = otherDay, time = "10:00")
        val old = repo.add("old", date = "2000-01-15", time = "11:00")
        repo.update(first, "  first edited ")
        // Each entry is written as an id marker, a time heading and the content, and update trims
        // the edited text.
        assertTrue(File(root, "2000-01/2000-01-15.md").readText().contains("<!-- sticky:${old.id} -->\n## 11:00\nold"))

        val all = repo.loadPage(0, 10, StickyFilter.ALL)
        // Listings run newest day first and, within a day, latest time first. So the same-month
        // note leads only when otherDay falls after today.
        val expectedAll = if (otherDay > today) listOf("same month", "second", "first edited", "old")
        else listOf("second", "first edited", "same month", "old")
        assertEquals(expectedAll, all.notes.map { it.content })
        assertFalse(all.hasMore)
        // The first argument acts as an offset: 1 with size 2 returns entries 1 and 2, and hasMore
        // is true because a fourth entry remains.
        val page = repo.loadPage(1, 2, StickyFilter.ALL)
        assertEquals(expectedAll.subList(1, 3), page.notes.map { it.content })
        assertTrue(page.hasMore)
        assertEquals(expectedAll.dropLast(1).toSet(), repo.loadPage(0, 10, StickyFilter.MONTH).notes.map { it.content }.toSet())
        assertEquals(listOf("second", "first edited"), repo.loadPage(0, 10, StickyFilter.TODAY).notes.map { it.content })

        repo.delete(old)
        // Deleting the last note of a month removes that month's folder as well.
        assertFalse(File(root, "2000-01").exists())
        assertEquals(setOf(today, otherDay), repo.dates().toSet())
    }

    @Test
    fun handWrittenDayFileIsParsedWithGeneratedIds() {
        File(root, "2001-02").mkdirs()
        File(root, "2001-02/2001-02-03.md").writeText("# 2001-02-03 便签\n\n## 7:05\nby hand\n---\n\n## 08:00\n---\n")
        // Entries are split on ---. The entry with no body is dropped, the unpadded time 7:05 is
        // kept, and the id is built from the date, manual and the entry's index.
        val notes = repo.loadDay("2001-02-03")
        assertEquals(listOf(StickyNote("2001-02-03-manual-0", "2001-02-03", "7:05", "by hand")), notes)
        val edited = repo.update(notes.single(), "edited")
        // The edited note reloads with the same id, so the rewritten file keeps it.
        assertEquals(listOf(edited), repo.loadDay("2001-02-03"))
    }
}
