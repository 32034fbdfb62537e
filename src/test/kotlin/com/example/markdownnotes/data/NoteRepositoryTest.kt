/*
 * Exercises NoteRepository on the app's own notes folder under filesDir. It covers the note and
 * folder lifecycle, the sorted tree, libraries, first-run seeding, full-text search and the
 * line-based helpers. Each test builds notes through the repository, then checks the returned
 * paths, the file contents and, where it matters, the files on disk. Most bad input is expected to
 * throw IllegalArgumentException. A missing note reads as an empty string, or as null from
 * readNumbered.
 */
package com.example.markdownnotes.data

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NoteRepositoryTest {

    private val context = RuntimeEnvironment.getApplication()
    private val repo = NoteRepository(context)

    @Test
    fun notesAndFoldersAreCreatedReadSavedRenamedAndDeleted() = runBlocking<Unit> {
        val folder = repo.createFolder("", "Work")
        val note = repo.createNote(folder, "plan")
        assertEquals("Work/plan.md", note)
        assertEquals("# plan\n\n", repo.read(note))
        repo.save(note, "# Plan\n\nbody")
        // Characters not allowed in a name are replaced: "road:map" becomes road_map.md in the
        // same folder, and the note's text moves with it.
        val renamed = repo.rename(note, "road:map")
        assertEquals("Work/road_map.md", renamed)
        assertEquals("# Plan\n\nbody", repo.read(renamed))
        // Reading a path that no longer exists gives an empty string, not an error.
        assertEquals("", repo.read(note))
        // plan.md is free again after the rename, so this call takes it, and the next call gets
        // the " (2)" suffix.
        repo.createNote(folder, "plan")
        assertEquals("Work/plan (2).md", repo.createNote(folder, "plan"))
        // Deleting a folder removes its contents along with it.
        repo.delete(folder)
        assertFalse(File(context.filesDir, "notes/Work").exists())
        // Paths that climb out of the library root with .. are rejected.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.read("../outside.md") } }
    }

    @Test
    fun treeListsFoldersFirstThenNamesIgnoringCaseAndHidesDotFiles() = runBlocking<Unit> {
        repo.createNote("", "banana")
        repo.createNote("", "Apple")
        repo.createFolder("", "Zeta")
        repo.createFolder("", "alpha")
        repo.createNote("alpha", "inner")
        val root = File(context.filesDir, "notes")
        File(root, ".hidden.md").writeText("x")
        File(root, "notes.md.tmp").writeText("x")
        File(root, "data.bin").writeText("x")
        File(root, "photo.JPG").writeText("x")
        val tree = repo.tree()
        // Folders come first, then files, each group sorted ignoring case: alpha before Zeta,
        // Apple before banana. Dot files, the .tmp file and the .bin file are hidden, while
        // photo.JPG is listed with its original casing.
        assertEquals(listOf("alpha", "Zeta", "Apple.md", "banana.md", "photo.JPG"), tree.children.map { it.name })
        assertTrue(tree.children[0].isFolder)
        // Child nodes carry paths relative to the library root, not just their own names.
        assertEquals(listOf("alpha/inner.md"), tree.children[0].children.map { it.path })
    }

    @Test
    fun librariesAreListedCreatedSwitchedAndDeletedKeepingTheDefault() = runBlocking<Unit> {
        assertEquals(listOf(""), repo.listLibraries())
        // Names are trimmed and ':' becomes '_'. An existing name gives null, and so does the
        // folder name StickyRepository stores its notes under.
        assertEquals("Work_2026", repo.createLibrary(" Work:2026 "))
        assertNull(repo.createLibrary("Work_2026"))
        assertNull(repo.createLibrary("便签"))
        repo.createNote("", "home")
        repo.switchLibrary("Work_2026")
        assertEquals("Work_2026", repo.currentLibrary)
        repo.createNote("", "office")
        // Note listings cover only the current library, so home.md from the default library is
        // absent here.
        assertEquals(listOf("office.md"), repo.listNotePaths())
        assertEquals(listOf("", "Work_2026"), repo.listLibraries())
        // The default library, named by the empty string, cannot be deleted.
        assertFalse(repo.deleteLibrary(""))
        assertTrue(repo.deleteLibrary("Work_2026"))
        // Deleting the current library switches back to the default, where home.md still is.
        assertEquals("", repo.currentLibrary)
        assertEquals(listOf("home.md"), repo.listNotePaths())
        assertEquals(listOf(""), repo.listLibraries())
    }

    @Test
    fun welcomeNotesAreSeededOnlyIntoAnEmptyLibrary() = runBlocking<Unit> {
        // Seeding writes three notes, each opening with a heading, into a library that has no
        // notes.
        repo.seedIfEmpty()
        val paths = repo.listNotePaths()
        assertEquals(listOf("使用指南/Markdown 语法.md", "使用指南/全文搜索.md", "欢迎使用.md"), paths)
        assertTrue(paths.all { repo.read(it).startsWith("# ") })
        repo.save("欢迎使用.md", "mine")
        repo.delete("使用指南")
        // The kept note means the library is not empty, so nothing is added back and the saved
        // text survives.
        repo.seedIfEmpty()
        assertEquals(listOf("欢迎使用.md"), repo.listNotePaths())
        assertEquals("mine", repo.read("欢迎使用.md"))
    }

    @Test
    fun searchFindsEveryMatchWithLineNumbersAndOffsets() = runBlocking<Unit> {
        repo.save("a.md", "Alpha line\nnothing\nsay ALPHA and alpha")
        repo.save("sub/b.md", "alp\n  alpha  ")
        repo.save("sub/c.txt", "alpha")
        val hits = repo.searchAll(" alpha ")
        assertEquals(
            listOf(Triple("a.md", 1, 0), Triple("a.md", 3, 4), Triple("a.md", 3, 14), Triple("sub/b.md", 2, 2)),
            hits.map { Triple(it.notePath, it.lineNumber, it.matchStart) },
        )
        // Trailing spaces are dropped from lineText but leading ones are kept, so matchStart 2
        // still points at the word. matchLength is the 5 characters of the trimmed query.
        assertEquals("  alpha", hits.last().lineText)
        assertEquals(5, hits.last().matchLength)
        // limit caps the number of hits, and a blank query finds nothing.
        assertEquals(2, repo.searchAll("alpha", limit = 2).size)
        assertTrue(repo.searchAll("  ").isEmpty())
    }

    @Test
    fun aiHelpersListReadNumberedCreateReplaceAndAppend() = runBlocking<Unit> {
        // createNoteAt stores the given text as it is, with no heading added, and returns the
        // path.
        assertEquals("ideas/list.md", repo.createNoteAt("ideas/list.md", "one\ntwo"))
        assertEquals("plans/2026", repo.createFolderAt("plans/2026"))
        // Line numbers start at 1, and appendTo adds its text as a new last line, so the note has
        // three lines afterwards.
        repo.replaceLine("ideas/list.md", 2, "TWO")
        repo.appendTo("ideas/list.md", "three")
        assertEquals("1: one\n2: TWO\n3: three", repo.readNumbered("ideas/list.md"))
        assertEquals(listOf("ideas/list.md"), repo.listNotePaths())
        assertTrue(File(context.filesDir, "notes/plans/2026").isDirectory)
        // readNumbered returns null for a missing note rather than throwing.
        assertNull(repo.readNumbered("missing.md"))
        for (bad in listOf<suspend () -> Unit>(
            { repo.createNoteAt("ideas/list.md", "again") },
            { repo.createNoteAt("ideas/list.txt", "") },
            { repo.createFolderAt("plans/2026") },
            { repo.replaceLine("ideas/list.md", 4, "x") },
            { repo.appendTo("missing.md", "x") },
        )) assertThrows(IllegalArgumentException::class.java) { runBlocking { bad() } }
    }
}
