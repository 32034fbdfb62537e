/*
 * Scans every note line by line for a trimmed, case-insensitive query and records each occurrence
 * as a SearchResult. When the repository has an external tree, notes come from its document list
 * and are read through the content resolver. Otherwise, note files under notesDir are walked in
 * relative-path order. Both branches fill one shared list and return as soon as it reaches limit.
 */
package com.example.markdownnotes.data

/** Case-insensitive full-text search over all notes, stopping at [limit] matches. */
private class SearchAllTask(
    private val query: String,
    private val owner: NoteRepository,
    private val limit: Int
) {
    fun run(): List<SearchResult> {
        val q = query.trim()
        // A blank or whitespace-only query returns nothing rather than matching every position.
        if (q.isEmpty()) return emptyList()

        val results = mutableListOf<SearchResult>()

        // External SAF tree branch
        val tree = owner.externalTree
        if (tree != null) {
            val noteDocs = owner.externalNoteDocs(tree)
            for ((path, doc) in noteDocs) {
                // A document whose stream cannot be opened is searched as empty text and adds no
                // matches.
                val content = owner.appContext.contentResolver.openInputStream(doc.uri)?.use { inputStream ->
                    inputStream.bufferedReader().readText()
                } ?: ""
                val lines = content.lines()
                for ((i, line) in lines.withIndex()) {
                    var searchFrom = 0
                    while (true) {
                        // The search resumes after each hit, so every occurrence on a line is
                        // reported without overlap: "aa" in "aaaa" matches at 0 and 2.
                        val idx = line.indexOf(q, searchFrom, ignoreCase = true)
                        if (idx < 0) break
                        // trimEnd drops only trailing whitespace, and the trimmed query starts and
                        // ends with non-whitespace, so the match offsets stay inside lineText.
                        results.add(SearchResult(
                            notePath = path,
                            lineNumber = i + 1,
                            lineText = line.trimEnd(),
                            matchStart = idx,
                            matchLength = q.length
                        ))
                        // The check runs after every add, so a positive limit is never exceeded
                        // and the remaining notes are skipped.
                        if (results.size >= limit) return results
                        searchFrom = idx + q.length
                    }
                }
            }
        } else {
            // Internal branch
            val files = owner.notesDir.walkTopDown()
                .filter { it.isFile && owner.isNoteFile(it.name) }
                .sortedBy { it.relativeTo(owner.notesDir).invariantSeparatorsPath }

            for (file in files) {
                // The separators are always '/', matching the sort key, so the same note gets the
                // same path on any platform.
                val path = file.relativeTo(owner.notesDir).invariantSeparatorsPath
                val lines = file.readLines()
                for ((i, line) in lines.withIndex()) {
                    var searchFrom = 0
                    while (true) {
                        val idx = line.indexOf(q, searchFrom, ignoreCase = true)
                        if (idx < 0) break
                        results.add(SearchResult(
                            notePath = path,
                            lineNumber = i + 1,
                            lineText = line.trimEnd(),
                            matchStart = idx,
                            matchLength = q.length
                        ))
                        if (results.size >= limit) return results
                        searchFrom = idx + q.length
                    }
                }
            }
        }

        return results
    }
}

internal fun searchNotes(query: String, owner: NoteRepository, limit: Int): List<SearchResult> =
    SearchAllTask(query, owner, limit).run()
