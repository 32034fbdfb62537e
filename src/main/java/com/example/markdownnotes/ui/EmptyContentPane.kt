/*
 * The home pane, shown while no note is open: a bar with the drawer, search, conversations,
 * layout and settings buttons, the app's tagline, EmptyContentButtons' row, the recent notes and
 * the AI input row above MainBottomBar. The launch requests (to-do and sticky) are taken here because
 * this pane hosts the screens that they open.
 */
package com.example.markdownnotes.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.R

/**
 * The request arguments are read only inside the effect keyed on initialRequestVersion, so a
 * caller must change that number to deliver a new request; new flags passed with the same version
 * are not acted on. files is drawn in the given order, and every other parameter is a callback
 * handed straight to a button, a recent-note row or the input row.
 */
@Composable
internal fun EmptyContentPane(
    initialShowTodo: Boolean,
    initialTodoAdd: Boolean,
    initialTodoPromptId: String?,
    initialShowSticky: Boolean,
    initialStickyDate: String?,
    initialStickyId: String?,
    initialStickyAdd: Boolean,
    initialRequestVersion: Int,
    files: List<String>,
    onOpenNote: (String) -> Unit,
    onOpenContact: () -> Unit,
    onAskAi: (String) -> Unit,
    onOpenConversations: () -> Unit,
    onOpenDrawer: () -> Unit,
    onOpenLayout: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSearch: () -> Unit,
    onNewNote: () -> Unit,
) {
    // Kept above the early returns below, so the draft and the focus flag survive a trip to the
    // to-do or sticky screen and back; the input row writes both through these state holders.
    val draft = remember { mutableStateOf("") }
    val aiFocused = remember { mutableStateOf(false) }
    // 0 is this pane, 1 the to-do screen, 2 the sticky screen (MainBottomBar's order). Each new
    // request opens its screen; a screen clears the request once it has acted on it.
    var pane by remember { mutableIntStateOf(0) }
    var todoAdd by remember { mutableStateOf(false) }
    var todoPromptId by remember { mutableStateOf<String?>(null) }
    var stickyAdd by remember { mutableStateOf(false) }
    var stickyDate by remember { mutableStateOf<String?>(null) }
    var stickyId by remember { mutableStateOf<String?>(null) }
    // Also runs on the first composition, so a request present at start opens its screen at once.
    // The to-do flag is checked first, so when both flags are set the sticky request is dropped;
    // when neither is set, pane and the copies stay as they were.
    LaunchedEffect(initialRequestVersion) {
        if (initialShowTodo) {
            pane = 1
            todoAdd = initialTodoAdd
            todoPromptId = initialTodoPromptId
        } else if (initialShowSticky) {
            pane = 2
            stickyAdd = initialStickyAdd
            stickyDate = initialStickyDate
            stickyId = initialStickyId
        }
    }
    // Returning here skips the whole home layout while a screen is shown; the states remembered
    // above stay in the composition.
    if (pane == 1) {
        TodoScreen(
            onShowFiles = { pane = 0 }, onShowSticky = { pane = 2 },
            initialAdd = todoAdd, initialPromptId = todoPromptId,
            onLaunchConsumed = { todoAdd = false; todoPromptId = null }
        )
        return
    }
    if (pane == 2) {
        StickyScreen(
            onShowFiles = { pane = 0 }, onShowTodo = { pane = 1 },
            initialDate = stickyDate, initialId = stickyId, initialAdd = stickyAdd,
            onLaunchConsumed = { stickyAdd = false; stickyDate = null; stickyId = null }
        )
        return
    }
    // The inset paddings keep the bar clear of the status bar and the input row above the
    // navigation bar and the on-screen keyboard.
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onOpenDrawer) { Icon(Icons.Filled.Menu, contentDescription = tr("文件栏")) }
            // The weighted spacer pushes the four following buttons to the right end of the bar.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onOpenSearch) { Icon(Icons.Filled.Search, contentDescription = tr("搜索")) }
            IconButton(onClick = onOpenConversations) { Icon(Icons.Filled.List, contentDescription = tr("会话")) }
            IconButton(onClick = onOpenLayout) {
                Icon(painterResource(R.drawable.ic_layout), contentDescription = tr("布局"), modifier = Modifier.size(24.dp))
            }
            IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, contentDescription = tr("设置")) }
        }
        // Only this middle part scrolls; with weight 1f it takes the height left over, so the
        // hint, input row and bottom bar stay at the bottom.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(24.dp))
            Text(tr("随手记 Markdown；也可以让 AI 帮你读、查、写。"), style = MaterialTheme.typography.titleMedium)
            // The buttons step aside while the AI input has focus.
            AnimatedVisibility(visible = !aiFocused.value) {
                // The drawer callback here is the same one the bar's menu button uses.
                with(EmptyContentButtons(onNewNote, onOpenDrawer, onOpenContact)) { Content() }
            }
            // The whole recent section, heading included, is left out when the list is empty.
            if (files.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                Text(tr("最近打开"), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                files.forEach { path ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onOpenNote(path) }
                            .padding(vertical = 8.dp)
                    ) {
                        // The name is the text after the last slash and the second line is the
                        // folder before it: "work/plans/q1.md" shows "q1.md" over "work/plans",
                        // while "q1.md" has no slash and gets one line only.
                        Text(path.substringAfterLast('/'), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (path.contains('/')) {
                            Text(
                                path.substringBeforeLast('/'),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
        Text(
            tr("AI 会调用工具读写笔记，可在对话顶部切换「自动 / 授权 / 只读」。"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 20.dp)
        )
        EmptyContentPaneInputRow(
            draftState = draft,
            keyboard = LocalSoftwareKeyboardController.current,
            focusManager = LocalFocusManager.current,
            onSendAi = onAskAi,
            aiFocusedState = aiFocused,
        )
        // 0 marks this pane as the current one, so its own action is empty; the other two switch
        // pane to the to-do and sticky screens.
        MainBottomBar(0, {}, { pane = 1 }, { pane = 2 })
    }
}
