/*
 * Links a local note library to an external Storage Access Framework folder tree and keeps the two
 * in step by copying files. associate copies the whole external tree once into a newly created
 * library. Both sync methods read the tree Uri back from the marker file in that library's
 * directory, then walk the tree recursively in one direction. All IO runs on Dispatchers.IO.
 * Failures become null or Result.failure instead of being thrown.
 */
package com.example.markdownnotes.data

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 外部目录（Storage Access Framework，OpenDocumentTree）关联与同步。
 *
 * 采用「复制一份 + 保持同步」方案：
 *   - 关联时：一次性把外部树整棵转存到一个**新建的本地库**。
 *   - 库目录中的 `.external_uri` 标记文件保存关联的 Tree Uri（可带 `direct|` 前缀），
 *     同时作为「已关联外部目录」的判据。
 *   - 同步：用 [syncFromExternal] 把外部目录较新的文件复制进本地；
 *     用 [syncToExternal] 把本地文件单向回写到外部。
 */
object ExternalLibraries {

    /**
     * The marker holds the tree Uri as text, optionally prefixed with direct|, and isExternal
     * treats the file's mere presence as the link.
     */
    const val MARKER_NAME = ".external_uri"

    /** 该库目录是否已关联外部树（仅看标记文件，不做 SAF 查询）。 */
    fun isExternal(libraryDir: File): Boolean = File(libraryDir, MARKER_NAME).isFile

    /**
     * 该库是否为「直接直写」外部库：标记内容以 `direct|` 开头。
     */
    fun isDirect(libraryDir: File): Boolean =
        isExternal(libraryDir) && File(libraryDir, MARKER_NAME).readText().trim().startsWith("direct|")

    /**
     * 取该库标记中关联的外部 [Uri]（去掉 `direct|` 前缀）。
     * 读取或解析失败返回 null。
     */
    fun treeUri(libraryDir: File): Uri? =
        runCatching {
            val raw = File(libraryDir, MARKER_NAME).readText().trim()
            // Stripping the prefix means a direct and a non-direct marker for the same folder
            // resolve to the same Uri.
            val uriStr = raw.removePrefix("direct|")
            Uri.parse(uriStr)
        }.getOrNull()

    /**
     * 关联外部目录：把树整棵复制进新建本地库。返回新库名；失败返回 null。
     * IO（文件树遍历与复制）在 IO 线程执行，不阻塞主线程。
     */
    suspend fun associate(
        context: Context,
        repository: NoteRepository,
        uri: Uri
    ): String? = withContext(Dispatchers.IO) {
        try {
            val tree = DocumentFile.fromTreeUri(context, uri) ?: return@withContext null
            val rawName = tree.name ?: "外部文件夹"
            // Characters illegal in file names become underscores, a blank result falls back to
            // the default name, and the result is capped at 32 characters; for example "My:Notes?"
            // becomes "My_Notes_".
            val safeName = rawName.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifBlank { "外部文件夹" }.take(32)
            // If the first name is rejected, one retry is made with a suffix; a second null aborts
            // the whole association.
            val libName = repository.createLibrary(safeName)
                ?: repository.createLibrary("$safeName 外部")
                ?: return@withContext null

            // The marker goes into libraryDir, where isExternal and both syncs look it up.
            File(repository.libraryDir(libName), MARKER_NAME).writeText(uri.toString())
            // 一次性整棵转存到本地库目录
            val localDir = repository.notesDirFor(libName)
            copyExternalToLocal(context, tree, localDir)
            libName
        } catch (_: Throwable) {
            // Any throwable, including one from the copy, is reported only as a null library name.
            null
        }
    }

    /** 从外部目录同步较新的文件到本地库目录。 */
    suspend fun syncFromExternal(
        context: Context,
        repository: NoteRepository,
        name: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val dir = repository.libraryDir(name)
            val treeUri = treeUri(dir)
            // A library with no readable marker counts as nothing to sync and succeeds silently.
            if (treeUri == null) return@withContext Result.success(Unit)
            val tree = DocumentFile.fromTreeUri(context, treeUri)
                ?: return@withContext Result.success(Unit)
            copyExternalToLocal(context, tree, repository.notesDirFor(name))
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /** 把本地库目录的文件单向回写到外部目录（不同步删除）。 */
    suspend fun syncToExternal(
        context: Context,
        repository: NoteRepository,
        name: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val dir = repository.libraryDir(name)
            val treeUri = treeUri(dir)
            if (treeUri == null) return@withContext Result.success(Unit)
            val tree = DocumentFile.fromTreeUri(context, treeUri)
                ?: return@withContext Result.success(Unit)
            // Every local file is written out again on each call with no size or time check, and
            // external files missing locally are left untouched.
            copyLocalToExternal(context, repository.notesDirFor(name), tree)
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /** 递归复制 SAF 树的文件到本地目录（大小+最后修改比较，跳过未变化）。 */
    private fun copyExternalToLocal(
        context: Context,
        external: DocumentFile,
        local: File
    ) {
        local.mkdirs()
        val children = external.listFiles()
        for (child in children) {
            val name = child.name ?: continue
            // Dot-prefixed entries such as the marker are skipped in both directions.
            if (name.startsWith(".")) continue
            val target = File(local, name)
            if (child.isDirectory) {
                copyExternalToLocal(context, child, target)
            } else if (child.isFile) {
                val extLen = child.length()
                val extMod = child.lastModified()
                // A file is skipped when sizes match and the local copy is at least as new. For
                // example, external 120 bytes at t=1000 against local 120 bytes at t=1500 is
                // skipped, but local 118 bytes is recopied.
                val unchanged = target.isFile && target.length() == extLen && target.lastModified() >= extMod
                if (!unchanged) {
                    context.contentResolver.openInputStream(child.uri)?.use { input ->
                        FileOutputStream(target).use { out -> input.copyTo(out) }
                    }
                }
            }
        }
    }

    /** 把本地库目录的改动递归回写到外部 SAF 树（单向）。 */
    private fun copyLocalToExternal(
        context: Context,
        local: File,
        external: DocumentFile
    ) {
        if (!local.isDirectory) return
        val localFiles = local.listFiles() ?: return
        for (child in localFiles) {
            val name = child.name
            if (name.startsWith(".")) continue
            // Files ending in .tmp stay local-only.
            if (child.name.endsWith(".tmp")) continue
            if (child.isDirectory) {
                var sub = external.findFile(child.name)
                // A same-named entry that is not a directory still triggers createDirectory; if
                // that returns null, the subtree is skipped.
                if (sub == null || !sub.isDirectory) {
                    sub = external.createDirectory(child.name)
                }
                if (sub != null) copyLocalToExternal(context, child, sub)
            } else if (child.isFile) {
                val ext = child.extension.lowercase()
                // The MIME type matters only when a new document has to be created, and unknown
                // extensions fall back to a generic binary type.
                val mime = when (ext) {
                    "jpg", "jpeg" -> "image/jpeg"
                    "png" -> "image/png"
                    "gif" -> "image/gif"
                    "webp" -> "image/webp"
                    "htm", "html" -> "text/html"
                    "md" -> "text/markdown"
                    else -> "application/octet-stream"
                }
                var target = external.findFile(child.name)
                if (target == null || !target.isFile) {
                    target = external.createFile(mime, child.name)
                }
                // Mode "wt" truncates the document, so a shorter local file leaves no stale
                // trailing bytes.
                target?.let { doc ->
                    context.contentResolver.openOutputStream(doc.uri, "wt")?.use { out -> FileInputStream(child).use { inp -> inp.copyTo(out) } }
                }
            }
        }
    }
}
