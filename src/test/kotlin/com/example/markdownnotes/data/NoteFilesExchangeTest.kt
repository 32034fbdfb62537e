/*
 * Drives NoteRepository with documents read from and written to the picked cache folder: text and
 * image imports, shared images, ZIP exports, and that folder opened as a library. Each test writes
 * files into the folder and passes the repository a document or tree Uri for them. It then checks
 * both the returned repository paths and the bytes on disk. The last test instead has
 * ExternalLibraries keep a local copy that is synced both ways.
 */
package com.example.markdownnotes.data

import com.example.markdownnotes.stubs.LocalFolderDocumentsProvider
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Imports, exports and a direct external library, with documents picked through the stand-in provider. */
@RunWith(RobolectricTestRunner::class)
class NoteFilesExchangeTest {

    private val context = RuntimeEnvironment.getApplication()
    private val picked = File(context.cacheDir, "Picked")
    /**
     * install binds the provider to the picked folder, so documentUri(name) and treeUri() below
     * resolve to files written there.
     */
    private val provider = LocalFolderDocumentsProvider.install(picked)
    private val repo = NoteRepository(context)
    /**
     * Arbitrary bytes that the image tests compare byte for byte after each copy, so any change to
     * the content during a copy fails them.
     */
    private val image = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)

    @Test
    fun textDocumentIsImportedAsANewNote() = runBlocking<Unit> {
        File(picked, "Meeting.txt").writeText("agenda\nitems")
        File(picked, "Titled.md").writeText("# Own title\nbody")
        // A document without a heading gets one from its file name: Meeting.txt becomes
        // inbox/Meeting.md, with its text placed under "# Meeting" and a blank line.
        val path = repo.importFromUri(LocalFolderDocumentsProvider.documentUri("Meeting.txt"), "inbox")
        assertEquals("inbox/Meeting.md", path)
        assertEquals("# Meeting\n\nagenda\nitems", repo.read(path!!))
        // Text that already opens with a heading is stored unchanged, and an empty folder argument
        // imports into the library root.
        val titled = repo.importFromUri(LocalFolderDocumentsProvider.documentUri("Titled.md"), "")!!
        assertEquals("# Own title\nbody", repo.read(titled))
    }

    @Test
    fun imageIsImportedIntoAFolderOrSavedToSharedImages() = runBlocking<Unit> {
        File(picked, "Photo.PNG").writeBytes(image)
        val uri = LocalFolderDocumentsProvider.documentUri("Photo.PNG")
        // The extension is lower-cased from PNG to png, and a second import of the same document
        // gets " (2)" instead of overwriting the first.
        assertEquals("pics/Photo.png", repo.importImage("pics", uri))
        assertEquals("pics/Photo (2).png", repo.importImage("pics", uri))
        assertArrayEquals(image, File(context.filesDir, "notes/pics/Photo.png").readBytes())
        // saveImage returns a path relative to filesDir itself, not to notes/, named by a
        // 36-character hex-and-dash id plus the extension.
        val shared = repo.saveImage(uri)!!
        assertTrue(shared, shared.matches(Regex("images/[0-9a-f-]{36}\\.png")))
        assertArrayEquals(image, File(context.filesDir, shared).readBytes())
    }

    @Test
    fun folderOrWholeLibraryIsExportedAsZip() = runBlocking<Unit> {
        repo.save("a.md", "A")
        repo.save("sub/b.md", "B")
        File(picked, "x.png").writeBytes(image)
        val shared = repo.saveImage(LocalFolderDocumentsProvider.documentUri("x.png"))!!
        // A whole-library export holds every note under its library-relative path, plus each
        // shared image under its images/ path.
        assertTrue(repo.exportZip("", LocalFolderDocumentsProvider.documentUri("all.zip")))
        assertEquals(setOf("a.md", "sub/b.md", shared), entries(File(picked, "all.zip")).keys)
        assertTrue(repo.exportZip("sub", LocalFolderDocumentsProvider.documentUri("sub.zip")))
        val sub = entries(File(picked, "sub.zip"))
        // Exporting only sub still includes the shared image, even though b.md never refers to it.
        assertEquals(setOf("sub/b.md", shared), sub.keys)
        assertEquals("B", sub["sub/b.md"])
    }

    @Test
    fun directExternalLibraryReadsAndWritesThePickedFolder() = runBlocking<Unit> {
        File(picked, "existing.md").writeText("hello there")
        File(picked, ".trash").mkdirs()
        // The library is named after the folder itself and becomes current, so later calls read
        // and write the picked folder directly.
        val name = repo.createExternalLibrary(LocalFolderDocumentsProvider.treeUri())!!
        assertEquals("Picked", name)
        assertTrue(repo.isExternalDirect)
        assertEquals("hello there", repo.read("existing.md"))
        assertEquals("new.md", repo.createNote("", "new"))
        assertEquals("# new\n\n", File(picked, "new.md").readText())
        repo.save("new.md", "x")
        assertEquals("x", File(picked, "new.md").readText())
        assertEquals("docs", repo.createFolder("", "docs"))
        assertEquals("docs/inner.md", repo.createNoteAt("docs/inner.md", "inside"))
        // The .trash folder made above is left out of the tree, and folders come before notes.
        assertEquals(listOf("docs", "existing.md", "new.md"), repo.tree().children.map { it.name })
        assertEquals("existing.md", repo.searchAll("THERE").single().notePath)

        repo.switchLibrary("")
        assertFalse(repo.isExternalDirect)
        repo.switchLibrary(name)
        assertTrue(repo.isExternalDirect)
        assertEquals("renamed.md", repo.rename("new.md", "renamed"))
        repo.delete("existing.md")
        // .trash is still there, existing.md is gone from the top level, and new.md now exists
        // only as renamed.md.
        assertEquals(setOf(".trash", "docs", "renamed.md"), picked.list()!!.toSet())
        assertEquals("inside", File(picked, "docs/inner.md").readText())
    }

    @Test
    fun associatedFolderIsCopiedInAndSyncedBothWays() = runBlocking<Unit> {
        File(picked, "a.md").writeText("one")
        // Unlike createExternalLibrary, associate copies the folder's files into a local directory
        // that notesDirFor resolves by name.
        val name = ExternalLibraries.associate(context, repo, LocalFolderDocumentsProvider.treeUri())!!
        val local = repo.notesDirFor(name)
        assertEquals("one", File(local, "a.md").readText())
        File(picked, "b.md").writeText("two")
        // A file added on one side after association appears on the other side only after the
        // matching sync call, which returns a Result.
        assertTrue(ExternalLibraries.syncFromExternal(context, repo, name).isSuccess)
        assertEquals("two", File(local, "b.md").readText())
        File(local, "c.md").writeText("three")
        assertTrue(ExternalLibraries.syncToExternal(context, repo, name).isSuccess)
        assertEquals("three", File(picked, "c.md").readText())
    }

    /**
     * Maps each ZIP entry name to its bytes decoded as text, so the tests can compare the names as
     * a set and check individual contents.
     */
    private fun entries(zip: File): Map<String, String> = ZipFile(zip).use { z ->
        z.entries().toList().associate { it.name to z.getInputStream(it).readBytes().decodeToString() }
    }
}
