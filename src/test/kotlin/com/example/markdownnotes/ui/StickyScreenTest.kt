/*
 * Drives the sticky-note screen of MainActivity under Robolectric and checks each result both on
 * screen and in StickyRepository. A test either seeds the repository before launching, so the
 * screen starts with those notes, or launches first and acts only through the UI. show() starts
 * the activity and taps the bottom-bar entry. The returned scenario's `use` closes the activity
 * when the test body ends.
 */
package com.example.markdownnotes.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.markdownnotes.MainActivity
import com.example.markdownnotes.data.StickyRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StickyScreenTest {
    /**
     * An empty rule, because each test launches its own ActivityScenario, whose content the rule
     * then queries.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Built on the application context the activity also runs in, so tests can seed notes before
     * launch and read back what the screen saved.
     */
    private val repository = StickyRepository(ApplicationProvider.getApplicationContext())

    /** Starts the app and moves to the sticky screen with the bottom bar. */
    private fun show(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { rule.onNodeWithText("便签").performClick() }

    @Test
    fun addEditAndDeleteANote() = show().use {
        rule.onNodeWithText("写一条").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("买牛奶")
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("买牛奶").assertExists()
        assertEquals(listOf("买牛奶"), repository.loadAllNotes().map { it.content })

        // The field is cleared before typing, so the edit replaces the text: the repository still
        // holds one note, now "买豆浆".
        rule.onNodeWithContentDescription("编辑").performClick()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("买豆浆")
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("买豆浆").assertExists()
        assertEquals(listOf("买豆浆"), repository.loadAllNotes().map { it.content })

        rule.onNodeWithContentDescription("删除").performClick()
        rule.onNodeWithText("删除便签？").assertExists()
        // The icon was matched by content description and the dialog title reads "删除便签？", so this
        // exact-text match hits only the dialog's confirm button.
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("还没有便签").assertExists()
        assertEquals(0, repository.loadAllNotes().size)
    }

    @Test
    fun filtersByTodayMonthAndAll() {
        // today() is taken as yyyy-MM-dd: "2024-05-17" gives otherDay "2024-05-01", and
        // "2024-05-01" gives "2024-05-02".
        val today = repository.today()
        // Another day of this month: the 1st, or the 2nd when today is the 1st.
        val otherDay = today.substring(0, 8) + if (today.endsWith("-01")) "02" else "01"
        // One note outside this month, one inside it but not today, and one with the default date,
        // so the filters below show 1, 2 and 3.
        repository.add("old", date = "2020-01-05")
        repository.add("month", date = otherDay)
        repository.add("today")
        show().use {
            rule.onNodeWithText("今天").performClick()
            // Each visible note card has one 编辑 icon, so counting those icons counts the notes the
            // filter lets through.
            rule.onAllNodesWithContentDescription("编辑").assertCountEquals(1)
            rule.onNodeWithText("today").assertExists()
            rule.onNodeWithText("本月").performClick()
            rule.onAllNodesWithContentDescription("编辑").assertCountEquals(2)
            rule.onNodeWithText("old").assertDoesNotExist()
            rule.onNodeWithText("全部").performClick()
            rule.onAllNodesWithContentDescription("编辑").assertCountEquals(3)
            rule.onNodeWithText("old").assertExists()
        }
    }

    @Test
    fun loadsMorePastFortyNotes() {
        // it / 10 runs 0..4, so n0..n9 fall on 2024-03-01, n10..n19 on the 2nd, and so on up to
        // n40..n44 on the 5th. The day stays one digit.
        repeat(45) { repository.add("n$it", date = "2024-03-0${1 + it / 10}") }
        show().use {
            // The lazy list is the node with a scroll-to-index action. Items off screen have no
            // nodes, so it must scroll before they can be matched.
            val list = rule.onNode(hasScrollToIndexAction())
            // The oldest notes sit past the first page.
            list.performScrollToNode(hasText("加载更多"))
            rule.onAllNodesWithText("n0").assertCountEquals(0)
            rule.onNodeWithText("加载更多").performClick()
            list.performScrollToNode(hasText("n0"))
            rule.onNodeWithText("n0").assertExists()
            // After one more page all 45 notes are listed, and the load-more button is gone.
            rule.onAllNodesWithText("加载更多").assertCountEquals(0)
        }
    }
}
