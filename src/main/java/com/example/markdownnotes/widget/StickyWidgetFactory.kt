/*
 * Supplies the rows of the sticky-note widget list from StickyRepository, reloading on create and
 * on every data-changed notice. Each row shows the date, time and content. Its click fill-in
 * carries the note's date and id.
 */
package com.example.markdownnotes.widget

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.example.markdownnotes.R
import com.example.markdownnotes.data.StickyNote
import com.example.markdownnotes.data.StickyRepository

/** RemoteViewsFactory：实时读取便签列表 */
class StickyWidgetFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {

    private var notes: List<StickyNote> = emptyList()

    override fun onCreate() = load()

    override fun onDataSetChanged() = load()

    private fun load() {
        // Any exception while loading is caught and yields an empty list, so the widget shows no
        // rows instead of failing.
        notes = runCatching {
            StickyRepository(context).loadAllNotes()
        }.getOrDefault(emptyList())
    }

    override fun onDestroy() {
        notes = emptyList()
    }

    override fun getCount(): Int = notes.size

    override fun getViewAt(position: Int): RemoteViews {
        val note = notes[position]
        val rv = RemoteViews(context.packageName, R.layout.widget_sticky_item)
        // Date and time are joined with two spaces. Blank content shows placeholder text instead.
        rv.setTextViewText(R.id.widget_item_date, "${note.date}  ${note.time}")
        rv.setTextViewText(R.id.widget_item_content, note.content.ifBlank { "（空便签）" })

        val fillIn = Intent().apply {
            putExtra("sticky_date", note.date)
            putExtra("sticky_id", note.id)
            putExtra("open_sticky", true)
        }
        rv.setOnClickFillInIntent(R.id.widget_item_root, fillIn)
        return rv
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    /**
     * Out-of-range positions give 0. Ids hash the note id and are not declared stable.
     */
    override fun getItemId(position: Int): Long =
        notes.getOrNull(position)?.id?.hashCode()?.toLong() ?: 0L
    override fun hasStableIds(): Boolean = false
}
