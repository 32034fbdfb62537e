/*
 * Shows CollapsedEditorTopBar as animated visibility content; expanding it sets the shared
 * topBarCollapsed flag back to false.
 */
package com.example.markdownnotes.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CollapsedTopBarContent(
    private val topBarCollapsed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        CollapsedEditorTopBar(onExpand = { topBarCollapsed.value = false })
    }
}
