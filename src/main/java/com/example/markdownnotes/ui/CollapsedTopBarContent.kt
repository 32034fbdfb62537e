/*
 * Shows CollapsedEditorTopBar as animated visibility content; expanding it sets the shared
 * topBarCollapsed flag back to false.
 */
package com.example.markdownnotes.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CollapsedTopBarContent(
    private val topBarCollapsed: MutableState<Boolean>,
) : @Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        CollapsedEditorTopBar(onExpand = { topBarCollapsed.value = false })
    }
}
