/*
 * Shows a top-aligned row of three text buttons below a 14 dp gap, and each button passes its
 * click to a callback given to the constructor. Content is an extension on
 * AnimatedVisibilityScope, so callers must invoke it inside such a scope, although the body reads
 * nothing from that scope.
 */
package com.example.markdownnotes.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.markdownnotes.R

internal class EmptyContentButtons(
    private val onCreateNote: () -> Unit,
    private val onOpenSidebar: () -> Unit,
    private val onOpenAbout: () -> Unit,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(14.dp))
            // Buttons keep the constructor's callback order, with 6 dp between them. Their labels
            // come from string resources, so they follow the device locale.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // All three labels share a fixed 15 sp size so the row looks uniform.
                TextButton(onClick = onCreateNote) { Text(stringResource(R.string.action_create_note), fontSize = 15.sp) }
                TextButton(onClick = onOpenSidebar) { Text(stringResource(R.string.action_view_files), fontSize = 15.sp) }
                TextButton(onClick = onOpenAbout) { Text(stringResource(R.string.action_about), fontSize = 15.sp) }
            }
        }
    }
}
