/*
 * Keeps notes as .md/.html files, plus images, either in app-private directories (a default notes
 * directory and named notebooks under libraries/) or, for an external notebook, straight inside a
 * user-picked SAF document tree. switchLibrary sets notesDir and externalTree, and each note
 * operation checks externalTree first: when set, it walks DocumentFile segments through
 * externalDoc/externalParent; otherwise it maps the path onto notesDir through resolveFile, which
 * rejects ".." segments. Paths taken and returned are slash-separated and relative to the current
 * root, with "" meaning the root itself. Imported images go to one images/ directory shared by all
 * notebooks, and zip exports append that directory. Suspend methods move their file work onto
 * Dispatchers.IO.
 */
package com.example.markdownnotes.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.example.markdownnotes.util.queryDisplayName
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Store for the note tree and note content, backed by app files or a
 *  user-picked SAF directory. File work runs on the IO dispatcher.
 */
class NoteRepository(context: Context) {

    /**
     * Application context, used for the content resolver and DocumentFile lookups; holding it
     * rather than the passed context avoids keeping an Activity alive.
     */
    internal val appContext = context.applicationContext

    /** Default notes directory. */
    private val defaultNotesDir: File =
        File(appContext.filesDir, "notes").also { it.mkdirs() }

    /** Container for all notebooks (子目录). */
    private val librariesRoot: File =
        File(appContext.filesDir, "libraries").also { it.mkdirs() }

    /** Currently-open notebook name ("" = original 默认目录). */
    var currentLibrary: String = ""
        /**
         * Assigned only inside switchLibrary, so it always agrees with notesDir and externalTree.
         */
        private set

    /** Root of the currently-open notes directory. */
    internal var notesDir: File = defaultNotesDir
        /**
         * For an external notebook this still points at the local libraries/<name>/notes
         * directory; the java.io.File branches below only use it while externalTree is null.
         */
        private set

    /** 当前笔记库若是用户自选目录（SAF），则走直读路径；否则为 null。 */
    internal var externalTree: DocumentFile? = null
        /**
         * When non-null, every path lookup is rooted here instead of notesDir.
         */
        private set

    /** 当前外部直读目录的 Uri（切换笔记库时清空）。 */
    private var externalRootUri: Uri? = null

    /**
     * True only while the current notebook is an external SAF tree; switchLibrary recomputes it on
     * each switch.
     */
    val isExternalDirect: Boolean get() = externalTree != null

    /** 为用户自选目录创建笔记库（永久授权）并切换过去。 */
    fun createExternalLibrary(name: String, uri: Uri): String? {
        // Replaces the characters \ / : * ? " < > | with underscores, trims, and caps the name at
        // 40 characters, falling back to a fixed default when blank; for example " a/b:c " becomes
        // "a_b_c".
        val safe = name.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().take(40)
            .ifBlank { "外部文件夹" }
        val library = File(librariesRoot, safe)
        // Unlike createLibrary, an existing directory is accepted, so choosing the same name again
        // reuses it and overwrites its marker with the new Uri.
        if (!library.exists() && !library.mkdirs()) return null
        File(library, "notes").mkdirs()
        // Keeps the read/write grant across restarts; this throws if the picker's Uri carries no
        // persistable grant, after the directory has been created but before the marker is
        // written.
        appContext.contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        // The marker stores the tree Uri behind a "direct|" prefix; switchLibrary asks
        // ExternalLibraries about this directory to decide whether to open a tree.
        File(library, ".external_uri").writeText("direct|$uri")
        // Switching right away makes the new tree the current root for every following call.
        switchLibrary(safe)
        return safe
    }

    /**
     * Takes the name from the tree's display name; a null tree or name gives the fixed fallback,
     * and the other overload sanitizes again and turns a blank result into that fallback.
     */
    fun createExternalLibrary(uri: Uri): String? {
        val safe = DocumentFile
            .fromTreeUri(appContext, uri)?.name
            ?.replace(Regex("[\\\\/:*?\"<>|]"), "_")?.trim()?.take(40) ?: "外部文件夹"
        return createExternalLibrary(safe, uri)
    }

    /** 返回树内相对路径对应的 content:// Uri（未命中/非外部则为 null）。 */
    fun contentUriFor(path: String): Uri? {
        // Returns null for every path while the current notebook is file-based.
        val root = externalTree ?: return null
        return externalDoc(root, path)?.uri
    }

    /** 按相对路径在外部目录中逐级查找文档（未命中返回 null）。 */
    private fun externalDoc(root: DocumentFile, path: String): DocumentFile? {
        var doc: DocumentFile = root
        for (seg in path.split('/').filter { it.isNotBlank() }) {
            doc = doc.findFile(seg) ?: return null
        }
        return doc
    }

    /**
     * Returns the parent document and last segment, creating missing intermediate directories on
     * the way; "a/b/c.md" yields (the document for a/b, "c.md"). An entry that exists but is not a
     * directory is not reused: createDirectory is tried instead. Null means an empty path or a
     * directory that could not be created.
     */
    private fun externalParent(root: DocumentFile, path: String): Pair<DocumentFile, String>? {
        val segs = path.split('/').filter { it.isNotBlank() }
        if (segs.isEmpty()) return null
        var doc: DocumentFile = root
        for (seg in segs.dropLast(1)) {
            doc = doc.findFile(seg)?.takeIf { it.isDirectory }
                ?: doc.createDirectory(seg) ?: return null
        }
        return doc to segs.last()
    }

    // ---- Notebooks (子目录笔记库) ----

    fun listLibraries(): List<String> {
        // Every subdirectory counts, external notebooks included, sorted by name; a failed listing
        // (null) leaves only the default entry.
        val subs = librariesRoot.listFiles()
            ?.filter { it.isDirectory }
            ?.map { it.name }
            ?.sorted()
            ?: emptyList()
        // "" is the original default directory.
        return listOf("") + subs
    }

    /** 切换当前笔记库；name 为已存在的库名，或 "" 表示默认。 */
    fun switchLibrary(name: String) {
        // External state is cleared first so a plain or fallback switch never keeps the previous
        // tree active.
        externalTree = null
        externalRootUri = null
        val dir = File(librariesRoot, name)
        // An unknown name falls back to the default notebook instead of failing.
        if (name == "" || !dir.isDirectory) {
            currentLibrary = ""
            notesDir = defaultNotesDir
        } else {
            currentLibrary = name
            notesDir = File(dir, "notes").also { it.mkdirs() }
            // Only a notebook reported as direct gets a tree; if fromTreeUri returns null,
            // externalTree stays null and the local notes directory is used.
            if (ExternalLibraries.isDirect(dir)) {
                externalRootUri = ExternalLibraries.treeUri(dir)
                externalTree = externalRootUri?.let { DocumentFile.fromTreeUri(appContext, it) }
            }
        }
    }

    /** 创建新笔记库（libraries/<safe>/notes）。返回名称。 */
    fun createLibrary(name: String): String? {
        // Uses the same character replacement and 40-character cap as createExternalLibrary; blank
        // names and one reserved name are refused, and an existing directory returns null instead
        // of being reused.
        val safe = name.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().take(40)
        if (safe.isBlank() || safe == "便签") return null
        val dir = File(librariesRoot, safe)
        if (dir.exists()) return null
        if (!dir.mkdirs()) return null
        File(dir, "notes").mkdirs()
        return safe
    }

    /** 删除笔记库（不可删默认库）。若即当前库则退回默认。 */
    fun deleteLibrary(name: String): Boolean {
        // The default notebook cannot be deleted.
        if (name == "") return false
        val dir = File(librariesRoot, name)
        if (!dir.isDirectory) return false
        // Removes only local files, so for an external notebook the picked tree's contents are
        // left alone; a partial failure returns false and keeps the current notebook unchanged.
        val ok = dir.deleteRecursively()
        if (ok && currentLibrary == name) switchLibrary("")
        return ok
    }

    internal fun libraryDir(name: String): File = File(librariesRoot, name)

    /**
     * Maps "" to the default directory and neither checks nor creates the returned directory.
     */
    internal fun notesDirFor(name: String): File =
        if (name == "") defaultNotesDir else File(librariesRoot, "$name/notes")

    /**
     * The root entry has an empty path and name; its children come from the SAF tree or the local
     * directory, whichever is current.
     */
    suspend fun tree(): FileEntry = withContext(Dispatchers.IO) {
        val external = externalTree
        FileEntry(
            "", "", true,
            children = if (external != null) buildExternalChildren(external, "")
            else buildChildren(notesDir, relativeTo = ""),
        )
    }

    /**
     * Returns "" for a missing path, a folder, or a stream that cannot be opened, so callers
     * cannot tell these from an empty note; readNumbered checks existence separately.
     */
    suspend fun read(path: String): String = withContext(Dispatchers.IO) {
        externalTree?.let { root ->
            val doc = externalDoc(root, path)
            if (doc == null || !doc.isFile) return@withContext ""
            return@withContext appContext.contentResolver.openInputStream(doc.uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        }
        val f = resolveFile(path)
        if (!f.isFile) "" else f.readText()
    }

    /**
     * External writes create missing parent folders and open with "wt" so the old content is
     * truncated; local writes go through a temporary file.
     */
    suspend fun save(path: String, content: String) {
        withContext(Dispatchers.IO) {
            externalTree?.let { root ->
                val (parent, name) = externalParent(root, path) ?: throw IOException(path)
                val doc = parent.findFile(name)?.takeIf { it.isFile }
                    ?: parent.createFile("text/plain", name) ?: throw IOException("无法创建文件：$path")
                appContext.contentResolver.openOutputStream(doc.uri, "wt")
                    ?.use { it.write(content.toByteArray(Charsets.UTF_8)) } ?: throw IOException(path)
                return@withContext
            }
            val target = resolveFile(path)
            target.parentFile?.mkdirs()
            // Writing to "<name>.tmp" and renaming means an interrupted write leaves the previous
            // file intact; tree() and exportZip skip .tmp files.
            val tmp = File(target.parentFile, "${target.name}.tmp")
            tmp.writeText(content)
            // If the rename fails the content is written directly and the temporary file removed.
            if (!tmp.renameTo(target)) {
                target.writeText(content)
                tmp.delete()
            }
        }
    }

    /**
     * Sanitizes the name (adding .md when no note extension is present), makes it unique in the
     * folder, and seeds a heading; the result is the new note's relative path.
     */
    suspend fun createNote(folderPath: String, name: String): String =
        withContext(Dispatchers.IO) {
            externalTree?.let { root ->
                val folder = externalDoc(root, folderPath)?.takeIf { it.isDirectory } ?: root
                val safe = uniqueExternalName(folder, sanitizeName(name, folder = false))
                // The extension picks the MIME type passed to createFile.
                val mime = if (isHtmlFile(safe)) "text/html" else "text/markdown"
                val doc = folder.createFile(mime, safe) ?: throw IOException("无法创建笔记")
                // The stem becomes the seeded heading or title, e.g. "Plan.md" gives "Plan".
                val stem = safe.substringBeforeLast('.')
                appContext.contentResolver.openOutputStream(doc.uri, "wt")
                    ?.use { out ->
                        out.write(
                            (if (isHtmlFile(safe)) "<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>$stem</title></head>\n<body>\n<h1>$stem"
                            else "# $stem\n\n").toByteArray(Charsets.UTF_8)
                        )
                    }
                return@withContext if (folderPath.isBlank()) safe else "${folderPath}/$safe"
            }
            // resolveDir creates the folder when missing, so a new folder path works here.
            val folder = resolveDir(folderPath)
            val safe = uniqueChild(folder, sanitizeName(name, folder = false))
            if (isHtmlFile(safe.name)) {
                val stem = safe.name.substringBeforeLast('.')
                safe.writeText(
                    """
                    <!DOCTYPE html>
                    <html>
                    <head><meta charset="utf-8"><title>$stem</title></head>
                    <body>
                    <h1>$stem""".trimIndent()
                )
            } else {
                // Only a lowercase ".md" suffix is removed from the heading, so "Plan.md" is
                // seeded as "# Plan".
                val trimmed = safe.name.removeSuffix(".md")
                safe.writeText("# $trimmed\n\n")
            }
            relativePath(safe)
        }

    /**
     * Folder names get no extension; a duplicate name gets a " (2)"-style suffix, as with notes.
     */
    suspend fun createFolder(parentPath: String, name: String): String =
        withContext(Dispatchers.IO) {
            externalTree?.let { root ->
                val parent = externalDoc(root, parentPath)?.takeIf { it.isDirectory } ?: root
                val safe = uniqueExternalName(parent, sanitizeName(name, folder = true))
                parent.createDirectory(safe) ?: throw IOException("无法创建文件夹")
                return@withContext if (parentPath.isBlank()) safe else "${parentPath}/$safe"
            }
            val parent = resolveDir(parentPath)
            val safe = uniqueChild(parent, sanitizeName(name, folder = true))
            if (!safe.mkdirs()) throw IOException("无法创建文件夹")
            relativePath(safe)
        }

    /**
     * Sanitizing with folder = isDirectory means renaming a note to "b" produces "b.md"; an
     * external rename does no uniqueness check, while the local branch picks a free name via
     * uniqueChild.
     */
    suspend fun rename(path: String, newName: String): String = withContext(Dispatchers.IO) {
        externalTree?.let { root ->
            val doc = externalDoc(root, path) ?: throw IOException("文件不存在：$path")
            val safe = sanitizeName(newName, folder = doc.isDirectory)
            if (!doc.renameTo(safe)) throw IOException("重命名失败：$path")
            // The returned external path is the original parent plus the new name;
            // substringBeforeLast with "" gives "" for top-level entries.
            val parentPath = path.substringBeforeLast('/', "")
            return@withContext if (parentPath.isBlank()) safe else "${parentPath}/$safe"
        }
        val source = resolveFile(path)
        // The fallback covers a File without a parent; resolveFile normally supplies one under
        // notesDir.
        val parent = source.parentFile ?: notesDir
        val target = uniqueChild(parent, sanitizeName(newName, folder = source.isDirectory))
        if (!source.renameTo(target)) throw IOException("重命名失败：$path")
        relativePath(target)
    }

    suspend fun delete(path: String) {
        withContext(Dispatchers.IO) {
            externalTree?.let { root ->
                if (!(externalDoc(root, path) ?: throw IOException("文件不存在：$path")).delete()) throw IOException("删除失败：$path")
                return@withContext
            }
            // deleteRecursively also removes folders with their contents; on failure some entries
            // may already be gone.
            if (!resolveFile(path).deleteRecursively()) throw IOException("删除失败：$path")
        }
    }

    /** Full-text search across every note in the tree. */
    suspend fun searchAll(query: String, limit: Int = 400): List<SearchResult> =
        withContext(Dispatchers.IO) { searchNotes(query, this@NoteRepository, limit) }

    /** Copy an imported image into filesDir/images/. Returns the relative
     *  path (e.g. `images/abcd.png`), or null on failure. */
    suspend fun saveImage(uri: Uri): String? = withContext(Dispatchers.IO) {
        runCatching {
            // Takes the extension from the display name, lowercased: "photo.JPEG" gives "jpeg", a
            // name without a dot gives "png", and an extension longer than five characters such as
            // "backup1" also becomes "png".
            val ext = queryDisplayName(appContext, uri)
                ?.substringAfterLast('.', "png")?.lowercase()
                ?.takeIf { it.length in 1..5 } ?: "png"
            // A random UUID name keeps imports from colliding in the shared images directory.
            val out = File(imagesDir, "${UUID.randomUUID()}.$ext")
            // An unopenable stream returns null, and runCatching turns any thrown exception into
            // null too.
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { input.copyTo(it) }
            } ?: return@runCatching null
            "images/${out.name}"
        }.getOrNull()
    }

    /** 把文档正文导入为 [folderPath] 下的新笔记；读不到正文则返回 null。 */
    suspend fun importFromUri(uri: Uri, folderPath: String): String? {
        // The display name loses its last extension, so "page.html" becomes note "page.md" through
        // createNote's sanitizing; a blank name uses a fixed fallback.
        val body = withContext(Dispatchers.IO) { readImportText(this@NoteRepository, uri) } ?: return null
        val displayName = queryDisplayName(appContext, uri)
            ?.substringBeforeLast(".")?.ifBlank { null } ?: "导入的笔记"

        val newRel = createNote(folderPath, displayName)
        // A body starting with "#" after leading whitespace is kept as-is; otherwise a heading is
        // prepended, so "report.txt" containing "hello" becomes "# report\n\nhello" and replaces
        // the heading createNote seeded.
        val finalBody = if (body.trimStart().startsWith("#")) body else "# $displayName\n\n$body"
        save(newRel, finalBody)
        return newRel
    }

    /** Ensure there's at least one note so the app doesn't open to an empty
     *  tree on first run. No-op if the root already has any visible entry. */
    suspend fun seedIfEmpty() {
        withContext(Dispatchers.IO) {
            // External trees are never seeded.
            externalTree?.let { return@withContext }
            // Dot-prefixed entries do not count as content; a failed listing (null) is treated as
            // empty and seeding proceeds.
            val hasAny = notesDir.listFiles()?.any { !it.name.startsWith(".") } == true
            if (hasAny) return@withContext

            // Seeds one note at the root and a guide folder with two notes, taken from the
            // companion constants.
            File(notesDir, "欢迎使用.md").writeText(WELCOME_NOTE)
            File(notesDir, "使用指南").apply {
                mkdirs()
                File(this, "Markdown 语法.md").writeText(SYNTAX_NOTE)
                File(this, "全文搜索.md").writeText(SEARCH_NOTE)
            }
        }
    }

    /** All note paths (relative, recursive) under the tree, sorted. */
    suspend fun listNotePaths(): List<String> = withContext(Dispatchers.IO) {
        // Only note files are listed; images are excluded. Unlike tree(), the local walk does not
        // skip dot-prefixed entries.
        externalTree?.let { return@withContext externalNoteDocs(it).map { p -> p.first }.sorted() }
        notesDir.walkTopDown()
            .filter { it.isFile && isNoteFile(it.name) }
            .map { relativePath(it) }
            .sorted()
            .toList()
    }

    /** Note content with 1-based line numbers. Null if missing. */
    suspend fun readNumbered(path: String): String? = withContext(Dispatchers.IO) {
        val content = read(path)
        // read() gives "" both for a missing file and an empty one, so existence is checked again
        // to return null only when missing.
        if (externalTree != null && content.isEmpty() && externalDoc(externalTree!!, path) == null) return@withContext null
        if (externalTree == null && !resolveFile(path).isFile) return@withContext null
        // Lines are split on '\n' and numbered from 1, so "a\nb" becomes "1: a\n2: b" and an empty
        // note becomes "1: ".
        content.split('\n').mapIndexed { i, l -> String.format("%d: %s", i + 1, l) }.joinToString("\n")
    }

    /** Create a note at an explicit relative path (extension enforced). */
    suspend fun createNoteAt(path: String, content: String): String =
        withContext(Dispatchers.IO) {
            // A path without .md/.html/.htm fails with IllegalArgumentException before anything is
            // created.
            require(isNoteFile(path)) { "只能创建 .md / .html 笔记：$path" }
            externalTree?.let { root ->
                val (parent, name) = externalParent(root, path) ?: throw IOException(path)
                // An existing entry makes the call fail with IllegalArgumentException, never
                // overwrite it; missing parent folders are created first.
                if (parent.findFile(name) != null) throw IllegalArgumentException("文件已存在：$path")
                val mime = if (isHtmlFile(name)) "text/html" else "text/markdown"
                val doc = parent.createFile(mime, name) ?: throw IOException(path)
                appContext.contentResolver.openOutputStream(doc.uri, "wt")?.use { it.write(content.toByteArray(Charsets.UTF_8)) }
                // External calls return the path exactly as given, while the local branch returns
                // the normalized relative path.
                return@withContext path
            }
            val target = resolveFile(path)
            if (target.exists()) throw IllegalArgumentException("文件已存在：$path")
            target.parentFile?.mkdirs()
            target.writeText(content)
            relativePath(target)
        }

    /** 将目录（空=整个笔记根目录）打包为 zip，写入 SAF 选择的 [target]。 */
    suspend fun exportZip(folderPath: String, target: Uri): Boolean =
        withContext(Dispatchers.IO) {
            // Any exception makes the result false; a partially written zip can remain at the
            // target.
            runCatching {
                externalTree?.let { root ->
                    val dir = if (folderPath.isBlank()) root else externalDoc(root, folderPath) ?: return@runCatching false
                    val entries = mutableListOf<Pair<String, DocumentFile>>()

                    // Recurses depth-first, skipping dot-prefixed entries and unnamed documents;
                    // entry names are relative to the exported folder.
                    fun walk(doc: DocumentFile, prefix: String) {
                        for (file in doc.listFiles()) {
                            val name = file.name ?: continue
                            if (name.startsWith(".")) continue
                            val rel = if (prefix.isBlank()) name else "$prefix/$name"
                            if (file.isDirectory) walk(file, rel) else entries.add(rel to file)
                        }
                    }
                    walk(dir, "")
                    val out = appContext.contentResolver.openOutputStream(target) ?: return@runCatching false
                    out.use { stream ->
                        ZipOutputStream(stream).use { zip ->
                            for ((rel, doc) in entries) {
                                zip.putNextEntry(ZipEntry(rel))
                                // A document whose stream cannot be opened still gets an empty
                                // entry.
                                appContext.contentResolver.openInputStream(doc.uri)?.use { it.copyTo(zip) }
                                zip.closeEntry()
                            }
                            appendImageEntries(zip)
                        }
                    }
                    return@runCatching true
                }

                val baseDir = if (folderPath.isBlank()) notesDir else resolveDir(folderPath)

                val out = appContext.contentResolver.openOutputStream(target) ?: return@runCatching false
                out.use { stream ->
                    ZipOutputStream(stream).use { zip ->
                        baseDir.walkTopDown()
                            .filter { it.isFile && !it.name.endsWith(".tmp") }
                            .forEach { f ->
                                zip.putNextEntry(ZipEntry(f.relativeTo(notesDir).invariantSeparatorsPath))
                                f.inputStream().use { it.copyTo(zip) }
                                zip.closeEntry()
                            }
                        appendImageEntries(zip)
                    }
                }
                true
            }.getOrDefault(false)
        }

    /** Appends the shared images/ folder to [zip] under `images/`. */
    private fun appendImageEntries(zip: ZipOutputStream) {
        // Reads the shared images directory, not one per notebook; a missing directory adds
        // nothing.
        val images = File(appContext.filesDir, "images")
        if (!images.isDirectory) return
        for (f in images.walkTopDown().filter { it.isFile }) {
            // filesDir/images/a.png becomes the entry "images/a.png".
            zip.putNextEntry(ZipEntry("images/${f.relativeTo(images).invariantSeparatorsPath}"))
            FileInputStream(f).use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }

    /** Import an image into the selected notes folder as a regular file. */
    suspend fun importImage(folderPath: String, uri: Uri): String? {
        // External notebooks store the image in the shared images directory and get an
        // "images/<uuid>.<ext>" path instead of a file in the tree.
        if (externalTree != null) return saveImage(uri)
        return withContext(Dispatchers.IO) {
            runCatching {
                val folder = resolveDir(folderPath)
                val display = queryDisplayName(appContext, uri)?.ifBlank { null } ?: "image.jpg"
                // With no dot in the display name both defaults apply, so "photo" becomes
                // "image.jpg"; otherwise the base is sanitized and capped at 60 characters.
                val base = display.substringBeforeLast('.', "image")
                    .replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifBlank { "image" }.take(60)
                // Extensions outside the list are replaced, so "IMG 1.HEIC" becomes "IMG 1.jpg".
                val ext = display.substringAfterLast('.', "jpg").lowercase()
                    .let { if (it in setOf("png", "jpg", "jpeg", "webp", "gif", "bmp")) it else "jpg" }
                // The copy lives beside notes in the chosen folder and appears in tree() as an
                // image entry; a clash yields "IMG 1 (2).jpg".
                val target = uniqueChild(folder, "$base.$ext")
                appContext.contentResolver.openInputStream(uri)?.use { input ->
                    target.outputStream().use { input.copyTo(it) }
                } ?: return@runCatching null
                relativePath(target)
            }.getOrNull()
        }
    }

    /** 创建空目录（含中间级）。已存在则抛。 */
    suspend fun createFolderAt(path: String): String = withContext(Dispatchers.IO) {
        externalTree?.let { root ->
            val (parent, name) = externalParent(root, path) ?: throw IOException("无法创建文件夹")
            if (parent.findFile(name) != null) throw IllegalArgumentException("文件夹已存在：$path")
            parent.createDirectory(name) ?: throw IOException("无法创建文件夹")
            return@withContext path
        }
        val target = resolveFile(path)
        if (target.exists()) throw IllegalArgumentException("文件夹已存在：$path")
        // mkdirs also creates any missing intermediate folders.
        if (!target.mkdirs()) throw IOException("无法创建文件夹")
        relativePath(target)
    }

    /** Replace line `lineNumber` (1-based) with `content`. */
    suspend fun replaceLine(path: String, lineNumber: Int, content: String) =
        withContext(Dispatchers.IO) {
            externalTree?.let { root ->
                val doc = externalDoc(root, path)
                if (doc == null || !doc.isFile) throw IOException("文件不存在：$path")
                val text = appContext.contentResolver.openInputStream(doc.uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                val lines = text.split('\n').toMutableList()
                require(lineNumber in 1..lines.size) { "行号超出范围：$lineNumber/${lines.size}" }
                lines[lineNumber - 1] = content
                appContext.contentResolver.openOutputStream(doc.uri, "wt")?.use { it.write(lines.joinToString("\n").toByteArray(Charsets.UTF_8)) }
                return@withContext
            }
            val file = resolveFile(path)
            require(file.isFile) { "文件不存在：$path" }
            val lines = file.readText().split('\n').toMutableList()
            require(lineNumber in 1..lines.size) { "行号超出范围：$lineNumber/${lines.size}" }
            lines[lineNumber - 1] = content
            file.writeText(lines.joinToString("\n"))
        }

    /** Append [content] to the end of an existing note (newline-separated). */
    suspend fun appendTo(path: String, content: String) =
        withContext(Dispatchers.IO) {
            externalTree?.let { root ->
                val doc = externalDoc(root, path)
                if (doc == null || !doc.isFile) throw IOException("文件不存在：$path")
                val existing = appContext.contentResolver.openInputStream(doc.uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                // A newline is inserted only when existing text is non-empty and lacks one: "a"
                // plus "b" gives "a\nb", and "a\n" plus "b" also gives "a\nb".
                val prefix = if (existing.isNotEmpty() && !existing.endsWith("\n")) "\n" else ""
                appContext.contentResolver.openOutputStream(doc.uri, "wt")?.use { it.write((existing + prefix + content).toByteArray(Charsets.UTF_8)) }
                return@withContext
            }
            val file = resolveFile(path)
            require(file.isFile) { "文件不存在：$path" }
            // The whole file is read only to check its last character; appendText then adds the
            // separator and content.
            val sep = if (file.readText().let { it.isNotEmpty() && !it.endsWith("\n") }) "\n" else ""
            file.appendText("$sep$content")
        }

    // ── helpers ───────────────────────────────────────────────────

    private fun resolveFile(path: String): File {
        // Backslashes become slashes and outer slashes are trimmed, so "\\a\\b.md" resolves to
        // "a/b.md"; any ".." segment throws IllegalArgumentException, and "" or "/" maps to
        // notesDir itself.
        val normalized = path.replace('\\', '/').trim('/')
        if (normalized.split('/').any { it == ".." }) {
            throw IllegalArgumentException("非法路径：$path")
        }
        return if (normalized.isEmpty()) notesDir else File(notesDir, normalized)
    }

    /**
     * Creates the directory, with parents, when it does not exist; failing that throws
     * IOException.
     */
    private fun resolveDir(path: String): File {
        val target = resolveFile(path)
        if (!target.exists() && !target.mkdirs()) throw IOException("无法创建目录")
        return target
    }

    /**
     * Forward slashes are used on any platform, matching the form callers pass back in.
     */
    private fun relativePath(file: File): String =
        file.relativeTo(notesDir).invariantSeparatorsPath

    /** The note's file name, the last part of its path. */
    fun titleFromPath(path: String): String = path.substringAfterLast('/')

    /**
     * Case-insensitive, so "A.MD" and "b.Htm" count as notes.
     */
    internal fun isNoteFile(name: String): Boolean =
        name.endsWith(".md", ignoreCase = true)
                || name.endsWith(".html", ignoreCase = true)
                || name.endsWith(".htm", ignoreCase = true)

    private fun isHtmlFile(name: String): Boolean =
        name.endsWith(".html", ignoreCase = true) || name.endsWith(".htm", ignoreCase = true)

    /**
     * For example "my:note" becomes "my_note.md" while "page.HTM" is kept; blank input takes a
     * default name per kind, and the result is capped at 80 characters.
     */
    private fun sanitizeName(raw: String, folder: Boolean): String {
        // Replace illegal path characters and ensure a note extension.
        var name = raw.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        if (name.isBlank()) {
            name = if (folder) "新建文件夹" else "未命名笔记"
        }
        if (!folder
            && !name.endsWith(".md", ignoreCase = true)
            && !name.endsWith(".html", ignoreCase = true)
            && !name.endsWith(".htm", ignoreCase = true)
        ) {
            name += ".md"
        }
        return name.take(80)
    }

    /**
     * Counts up from 2 until a free name is found: "Plan.md" becomes "Plan (2).md", then "Plan
     * (3).md". Requiring dot > 0 keeps ".env" whole, giving ".env (2)".
     */
    private fun uniqueChild(parent: File, name: String): File {
        val first = File(parent, name)
        if (!first.exists()) return first
        val dot = name.lastIndexOf('.')
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var i = 2
        while (true) {
            val candidate = File(parent, "$stem ($i)$ext")
            if (!candidate.exists()) return candidate
            i++
        }
    }

    /**
     * Same numbering as uniqueChild, but each probe is a findFile listing of the parent document.
     */
    private fun uniqueExternalName(parent: DocumentFile, rawName: String): String {
        if (parent.findFile(rawName) == null) return rawName
        val dot = rawName.lastIndexOf('.')
        val ext = if (dot > 0) rawName.substring(dot) else ""
        val stem = if (ext.isNotEmpty()) rawName.dropLast(ext.length) else rawName
        var i = 2
        while (true) {
            val cand = "$stem ($i)$ext"
            if (parent.findFile(cand) == null) return cand
            i++
        }
    }

    /**
     * Hides dot-prefixed and unnamed documents and keeps only folders (even empty ones), notes and
     * images, sorted with the comparators passed here.
     */
    private fun buildExternalChildren(dir: DocumentFile, parentPath: String): List<FileEntry> {
        val files = dir.listFiles().filter { !(it.name ?: "").startsWith(".") }
        return files.mapNotNull { f ->
            val name = f.name ?: return@mapNotNull null
            val path = if (parentPath.isBlank()) name else "$parentPath/$name"
            when {
                f.isDirectory -> FileEntry(path, name, true, children = buildExternalChildren(f, path))
                f.isFile && isNoteFile(name) -> FileEntry(path, name, false, f.lastModified(), f.length())
                f.isFile && isImagePath(name) -> FileEntry(path, name, false, f.lastModified(), f.length())
                else -> null
            }
        }.sortedWith(BuildExternalChildrenNameOrder(BuildExternalChildrenFoldersFirst))
    }

    /**
     * Returns unsorted (relative path, document) pairs for every note file below dir, skipping
     * dot-prefixed entries at every level.
     */
    internal fun externalNoteDocs(dir: DocumentFile, parentPath: String = ""): List<Pair<String, DocumentFile>> {
        val out = mutableListOf<Pair<String, DocumentFile>>()
        for (f in dir.listFiles()) {
            val name = f.name ?: continue
            if (name.startsWith(".")) continue
            val path = if (parentPath.isBlank()) name else "$parentPath/$name"
            when {
                f.isDirectory -> out += externalNoteDocs(f, path)
                f.isFile && isNoteFile(name) -> out += path to f
            }
        }
        return out
    }

    /**
     * Also hides .tmp files from save; a failed listing (null) yields no children.
     */
    private fun buildChildren(dir: File, relativeTo: String): List<FileEntry> {
        val children = dir.listFiles() ?: return emptyList()
        return children.asSequence()
            .filter { !it.name.startsWith(".") && !it.name.endsWith(".tmp") }
            .mapNotNull { f ->
                val path = if (relativeTo.isEmpty()) f.name else "$relativeTo/${f.name}"
                when {
                    f.isDirectory -> FileEntry(
                        path = path,
                        name = f.name,
                        isFolder = true,
                        children = buildChildren(f, path),
                    )
                    f.isFile && isNoteFile(f.name) -> FileEntry(
                        path = path,
                        name = f.name,
                        isFolder = false,
                        modifiedAt = f.lastModified(),
                        size = f.length(),
                    )
                    f.isFile && isImagePath(f.name) -> FileEntry(
                        path = path,
                        name = f.name,
                        isFolder = false,
                        modifiedAt = f.lastModified(),
                        size = f.length(),
                    )
                    else -> null
                }
            }
            .sortedWith(BuildChildrenNameOrder(BuildChildrenFoldersFirst))
            .toList()
    }

    /**
     * Initialized when the repository is constructed, before any method can run; shared by every
     * notebook.
     */
    private val imagesDir: File =
        File(appContext.filesDir, "images").also { it.mkdirs() }

    companion object {
        /**
         * Inside these raw strings ${'$'} produces a literal dollar sign instead of starting a
         * template.
         */
        private const val WELCOME_NOTE = """# 欢迎使用 Markdown 笔记

这是一个用 **Jetpack Compose** 写的 Markdown 笔记 App，支持文件夹、全文搜索、图片和分栏浏览。

## 快速上手

- 点左上角按钮打开**文件栏**，可以新建文件夹，在文件夹里新建 `.md`
- 顶部**搜索**按钮：当前笔记内查找（上一个 / 下一个），或搜索全部笔记
- 编辑页底部工具栏可以插入标题、粗体、列表、**图片** 等
- 输入停顿约 1 秒自动保存到 `filesDir/notes/`

> 试试搜索「Markdown」或者「图片」，看看在全部笔记里的匹配结果。

### 示例代码

```kotlin
fun greet(name: String) = "你好，${'$'}name！"
```

### 待办

- [x] 打开文件栏
- [x] 搜索一篇笔记
- [ ] 插入一张图片
- [ ] 切到分栏模式看看"""

        private const val SYNTAX_NOTE = """# Markdown 语法

## 标题

`#` 到 `######` 加一个空格，就是一到六级标题。

## 强调

- **粗体**：`**粗体**`
- *斜体*：`*斜体*`
- ~~删除线~~：`~~删除线~~`
- `行内代码`：用反引号包住

## 列表

- 无序列表用 `-` 开头
1. 有序列表用数字加点开头
- [ ] 待办用 `- [ ]`，完成用 `- [x]`

## 引用与分隔线

> 以 `>` 开头的行是引用。

一行 `---` 是分隔线。

## 链接与图片

- 链接：`[文字](https://example.com)`
- 图片：`![说明](images/图片.png)`

## 代码块

用三个反引号包住多行代码，后面可写语言名：

```kotlin
println("Hello")
```

## 表格

| 列一 | 列二 |
| --- | --- |
| A | B |"""

        private const val SEARCH_NOTE = """# 全文搜索

顶部的**搜索**按钮有两种用法：

## 当前笔记内查找

输入关键词后，用「上一个 / 下一个」在命中之间跳转，预览会滚到命中所在的位置。

## 搜索全部笔记

- 在所有笔记里逐行查找关键词，不区分大小写
- 每条结果显示笔记名、行号和那一行的内容，关键词会高亮
- 点一条结果，就会打开那篇笔记并跳到对应的行

> 小提示：关键词前后的空格会被忽略；空白的关键词不会返回结果。"""
    }
}
