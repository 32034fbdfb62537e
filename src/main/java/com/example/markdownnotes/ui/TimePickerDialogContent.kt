/*
 * Lays out the body of a time-picking dialog: a title, a Material3 TimePicker driven by a
 * caller-owned TimePickerState, and a right-aligned row with a cancel and a confirm button. The
 * state is read only when confirm is pressed, which turns the chosen hour and minute into a string
 * for onConfirm. Cancelling just calls onDismiss and reports nothing.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimePickerDialogContent(
    state: TimePickerState,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(tr("选择时间"), style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))
        TimePicker(state = state)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = onDismiss) { Text("取消") }
            // Remembered with onConfirm and state as keys, so the lambda is rebuilt only when
            // either changes; it reads state.hour and state.minute at click time, so the picker's
            // current selection is what gets sent.
            val confirmHandler = remember(onConfirm, state) {
                {
                    // Reported as zero-padded "HH:mm"
                    val timeStr = String.format(
                        Locale.US,
                        "%02d:%02d",
                        state.hour,
                        state.minute
                    )
                    // Locale.US keeps the digits ASCII whatever the device locale, so hour 7 and
                    // minute 5 reach onConfirm as "07:05".
                    onConfirm(timeStr)
                }
            }
            Button(onClick = confirmHandler) { Text("确定") }
        }
    }
}
