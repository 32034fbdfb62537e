/*
 * Drives StickyWidgetProvider through WidgetHost against a StickyRepository. With no size reported
 * it checks the list rows and their tap and add intents. After a resize to a small square it
 * checks the single-note card, a refresh after a new note, and the empty card. A size that is
 * small in only one direction brings the list back.
 */
package com.example.markdownnotes.widget

import android.content.ComponentName
import com.example.markdownnotes.MainActivity
import com.example.markdownnotes.R
import com.example.markdownnotes.data.StickyRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StickyWidgetTest {

    @Test
    fun drawsListOrCardAndSendsWhatMainActivityReads() {
        val host = WidgetHost(StickyWidgetProvider::class.java, R.layout.widget_sticky)
        val repo = StickyRepository(host.app)
        // add returns the stored note, whose id and date the tap intent is expected to carry.
        val older = repo.add("旧的", "2026-01-02", "08:00")
        val newer = repo.add("新的", "2026-03-04", "09:30")
        val main = ComponentName(host.app, MainActivity::class.java)

        // No size reported yet: the full list, newest note first.
        assertNull(host.view.findViewById(R.id.widget_compact_content))
        val list = host.list(R.id.widget_list, StickyWidgetService::class.java)
        // Newest first by date and time, so the note added second leads.
        assertEquals(listOf("新的", "旧的"), list.texts(R.id.widget_item_content))
        // List rows put two spaces between date and time; the compact card at 427 uses one.
        assertEquals(listOf("2026-03-04  09:30", "2026-01-02  08:00"), list.texts(R.id.widget_item_date))
        val tap = host.tap(list, 1)!!
        assertEquals(main, tap.component)
        assertEquals(mapOf("open_sticky" to true, "sticky_date" to older.date, "sticky_id" to older.id), tap.extrasMap())
        val add = host.click(R.id.widget_add)!!
        assertEquals(main, add.component)
        assertEquals(mapOf("open_sticky" to true, "sticky_add" to true), add.extrasMap())

        // A small widget shows the newest note as a card.
        host.resize(110, 110)
        assertEquals("2026-03-04 09:30", host.text(R.id.widget_compact_date))
        assertEquals("新的", host.text(R.id.widget_compact_content))
        assertEquals(newer.id, host.click(R.id.widget_compact_content)!!.getStringExtra("sticky_id"))

        repo.add("最新", "2026-05-06", "10:00")
        // Refresh starts no activity but rereads the repository, so the note just added replaces
        // the card's content.
        assertNull(host.click(R.id.widget_refresh))
        assertEquals("最新", host.text(R.id.widget_compact_content))
        repo.loadAllNotes().forEach { repo.delete(it) }
        StickyWidgetProvider.notifyChanged(host.app)
        assertEquals("暂无便签", host.text(R.id.widget_compact_content))

        // Only the height is small: the list again.
        host.resize(110, 250)
        assertNull(host.view.findViewById(R.id.widget_compact_content))
    }
}
