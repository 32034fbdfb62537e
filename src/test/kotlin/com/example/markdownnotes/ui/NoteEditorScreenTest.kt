package com.example.markdownnotes.ui

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import com.example.markdownnotes.MainActivity
import com.example.markdownnotes.ai.AiConfig
import com.example.markdownnotes.data.NoteRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Composes NoteEditorScreen as the host MarkdownNotesBoxContent does, on a real NoteRepository. */
@RunWith(RobolectricTestRunner::class)
class NoteEditorScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repository = NoteRepository(app)
    private val changes = mutableListOf<String>()

    private fun show(path: String, fraction: Float = 1f, query: String? = null, line: Int = 0, tabs: List<String> = listOf(path)) {
        val editorFraction = mutableFloatStateOf(fraction)
        compose.activity.setContent {
            NoteEditorScreen(
                notePath = path,
                repository = repository,
                editorFraction = editorFraction.floatValue,
                minimapEnabled = true,
                syncScroll = true,
                editorWrap = true,
                showLineNumbers = true,
                backgroundImagePath = null,
                backgroundOpacity = 0.3f,
                highlightColor = HighlightPalette[0],
                openTabs = tabs,
                onSelectTab = { changes += "tab:$it" },
                onCloseTab = { changes += "close:$it" },
                initialSearchQuery = query,
                initialSearchLine = line,
                onEditorFractionChange = { editorFraction.floatValue = it },
                onOpenSidebar = {},
                onOpenLayout = {},
                onOpenSettings = {},
                onOpenAi = {},
                aiConfig = AiConfig(),
                reloadTick = 0,
                onAddSelectionToAi = { changes += "ai:${it.text}" },
                onOpenGlobalSearch = { changes += "search:$it" },
                onNoteChanged = { changes += "changed" },
                onNoteRenamed = { changes += "renamed:$it" },
                onNoteDeleted = { changes += "deleted" },
            )
        }
    }

    private fun note(path: String, text: String) = runBlocking { repository.save(path, text) }

    @Test
    fun openEditAndAutosave() {
        note("plan.md", "# Plan\n\nfirst")
        show("plan.md")
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("X")
        compose.onNodeWithText("保存中…").assertExists()
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitUntil(5_000) { runBlocking { repository.read("plan.md") } == "X# Plan\n\nfirst" }
        compose.waitUntil(5_000) { changes.contains("changed") }
        compose.onNodeWithText("已保存 · 10 字").assertExists()
    }

    @Test
    fun previewBesideEditorTicksCheckboxInSource() {
        note("todo.md", "# Todo\n\n- [ ] milk\n- [x] bread")
        show("todo.md", fraction = 0.5f)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("milk").fetchSemanticsNodes().isNotEmpty() }
        // The preview renders the heading without its marker while the editor keeps the source.
        compose.onNodeWithText("Todo").assertExists()
        compose.onNodeWithText("milk").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitUntil(5_000) { runBlocking { repository.read("todo.md") } == "# Todo\n\n- [x] milk\n- [x] bread" }
    }

    @Test
    fun findOpensAtTheHitOnTheGivenLineAndHandsOverToGlobalSearch() {
        note("pets.md", "cat\ndog\ncat and cat")
        show("pets.md", query = "cat", line = 3)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("2/3").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Next").performClick()
        compose.onNodeWithText("3/3").assertExists()
        compose.onNodeWithText("All").performClick()
        assertEquals(listOf("search:cat"), changes)
    }

    @Test
    fun topBarCollapsesAndExpandsAndTabsSelectAndClose() {
        note("a.md", "a")
        note("b.md", "b")
        show("a.md", tabs = listOf("a.md", "b.md"))
        compose.waitUntil(5_000) { compose.onAllNodesWithText("b").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("b").performSemanticsAction(SemanticsActions.OnClick)
        compose.onAllNodesWithContentDescription("关闭标签")[0].performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(listOf("tab:b.md", "close:a.md"), changes)
        compose.onNodeWithContentDescription("收起顶栏").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("下拉展开顶栏").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("下拉展开顶栏").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("收起顶栏").fetchSemanticsNodes().isNotEmpty() }
    }
}
