/*
 * Renders a dialog body where the user picks a rewrite mode for a fixed original text, starts
 * generation, compares the result with the original as a diff, and then hands the result back
 * through onReplace. The selected mode, result, error and loading flag all live in MutableState
 * holders supplied by the caller. The class keeps no state of its own, and every recomposition
 * reads the holders' current values. Switching mode clears the last result and error. The generate
 * button passes every holder, plus the scope, client and config, to generate, which is left to
 * fill them in. The replace button acts only while a result exists and nothing is loading.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.ai.AiConfig
import com.example.markdownnotes.ai.DeepSeekClient
import kotlinx.coroutines.CoroutineScope

internal class AiRewriteDialogContent(
    private val original: String,
    private val modeState: MutableState<RewriteMode>,
    private val resultState: MutableState<String?>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val config: AiConfig,
    private val onReplace: (String) -> Unit,
    private val client: DeepSeekClient
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * content().
     */
    @Composable
    operator fun invoke() {
        // The 680dp cap bounds the whole column; the original text and the diff have their own
        // smaller caps and scroll inside them.
        Column(modifier = Modifier.padding(18.dp).heightIn(max = 680.dp)) {
            Text(text = tr("AI 改写选中文字"), style = MaterialTheme.typography.titleLarge)
            Text(text = tr("选择处理方式，生成后以红/绿 diff 预览，确认后再替换原文。"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(modifier = Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each mode becomes a button whose background turns primaryContainer only when it
                // equals modeState.value, so exactly one button is highlighted once a mode is set.
                REWRITE_MODES.forEach { m ->
                    TextButton(
                        onClick = remember(m) { {
                            // Clearing the result here means a diff made under one mode is never
                            // shown, or offered for replacement, while another mode is selected.
                            modeState.value = m
                            resultState.value = null
                            errorState.value = null
                        } },
                        modifier = Modifier.background(if (modeState.value == m) MaterialTheme.colorScheme.primaryContainer else Color.Transparent, RoundedCornerShape(8.dp))
                    ) {
                        ModeLabel(m)
                    }
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            // The original text is capped at 110dp with its own scroll state, so long selections
            // do not push the buttons off the dialog.
            Text(text = tr("原文"), style = MaterialTheme.typography.labelMedium)
            Text(
                text = original,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                modifier = Modifier.fillMaxWidth().heightIn(max = 110.dp)
                    .verticalScroll(rememberScrollState())
                    .background(MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.25f), RoundedCornerShape(8.dp))
                    .padding(8.dp)
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Loading and error are read separately, so both lines can appear at once if the
            // holders say so.
            if (loadingState.value) {
                Text(text = tr("生成中…"), style = MaterialTheme.typography.bodySmall)
            }
            // Copying into a local val lets the null check smart-cast it, because a delegated
            // state property cannot be smart-cast directly.
            val err = errorState.value
            if (err != null) {
                Text(text = err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            val generated = resultState.value
            if (generated != null) {
                Text(text = tr("差异预览（红=原文，绿=AI 结果）"), style = MaterialTheme.typography.labelMedium)
                // The diff gets its own scroll state and a 260dp cap, separate from the
                // original-text area above it.
                DiffView(
                    original = original,
                    generated = generated,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState())
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                        .padding(8.dp)
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) {
                    Text(text = tr("取消"))
                }
                TextButton(
                    onClick = remember(scope, original, config) {
                        {
                            // The lambda is remembered with scope, original and config as keys, so
                            // a change to any of these builds a new lambda. It is enabled only
                            // while loadingState is false, so this button cannot start a second
                            // request while one is running.
                            generate(
                                scope = scope,
                                loadingState = loadingState,
                                errorState = errorState,
                                resultState = resultState,
                                client = client,
                                original = original,
                                config = config,
                                modeState = modeState
                            )
                        }
                    },
                    enabled = !loadingState.value
                ) {
                    // The label switches to the regenerate text as soon as any result is present.
                    Text(text = if (resultState.value == null) tr("生成") else tr("重新生成"))
                }
                TextButton(
                    onClick = remember(onReplace) {
                        {
                            // The result is read when the button is clicked, not when the lambda
                            // is built, because the remembered lambda is keyed only on onReplace
                            // and would otherwise hold a stale value. The null check covers a
                            // click after a mode switch has cleared the result.
                            val result = resultState.value
                            if (result != null) {
                                onReplace(result)
                            }
                        }
                    },
                    enabled = !loadingState.value && resultState.value != null
                ) {
                    Text(text = tr("替换原文"))
                }
            }
        }
    }
}
