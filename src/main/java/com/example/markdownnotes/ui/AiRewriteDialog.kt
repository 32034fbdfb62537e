/*
 * The AI rewrite dialog: it hosts AiRewriteDialogContent with its own mode, result, error and
 * loading states, and holds the pieces that content calls: the rewrite modes, their labels, the
 * red/green line diff and the one-shot completion that fills the result.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.markdownnotes.ai.AiConfig
import com.example.markdownnotes.ai.DeepSeekClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the AI rewrite dialog: a fixed list of modes, each pairing a label with an instruction
 * for the model, a dialog that owns mode, result, error and loading holders, a line diff between
 * the original and generated text, and the coroutine call that fills those holders.
 * AiRewriteDialog creates the holders and passes them, with a coroutine scope, the config and one
 * client, to AiRewriteDialogContent. generate sets loading and clears the error before launching
 * the request, and its coroutine writes either the result or the error, then clears loading.
 */
internal val REWRITE_MODES = listOf(
    RewriteMode("润色", "你是写作助手。润色用户给出的 Markdown 文字，使其通顺、准确，保持原意、语言和 Markdown 格式。只输出改写后的文字。"),
    RewriteMode("精简", "你是写作助手。在不丢失要点的前提下精简用户给出的 Markdown 文字，保持语言和 Markdown 格式。只输出改写后的文字。"),
    RewriteMode("扩写", "你是写作助手。扩写用户给出的 Markdown 文字，补充细节和说明，保持原意、语言和 Markdown 格式。只输出改写后的文字。"),
    RewriteMode("纠错", "你是校对助手。改正用户给出的 Markdown 文字中的错别字、语法和标点错误，其余保持不变。只输出改正后的文字。"),
    RewriteMode("翻译", "你是翻译助手。中文译成英文，其他语言译成中文，保持 Markdown 格式。只输出译文。"),
)

@Composable
fun AiRewriteDialog(original: String, config: AiConfig, onDismiss: () -> Unit, onReplace: (String) -> Unit) {
    // The holders are remembered, so they survive recomposition but reset when the dialog leaves
    // composition; the first mode is the starting choice.
    val modeState = remember { mutableStateOf(REWRITE_MODES.first()) }
    val resultState = remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Remembered, so one client serves every request made while the dialog stays shown.
    val client = remember { DeepSeekClient() }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
            // The call builds the content from the shared holders, and the trailing () invokes
            // that result to emit it inside the surface.
            AiRewriteDialogContent(original, modeState, resultState, errorState, loadingState, onDismiss, scope, config, onReplace, client)()
        }
    }
}

@Composable
internal fun ModeLabel(mode: RewriteMode) {
    Text(tr(mode.label), style = MaterialTheme.typography.labelMedium)
}

/** Lines only in the original are red with "-", lines only in the result green with "+". */
@Composable
internal fun DiffView(original: String, generated: String, modifier: Modifier = Modifier) {
    // Keyed on both texts, so the diff is recomputed only when either one changes.
    val lines = remember(original, generated) { diffLines(original, generated) }
    Column(modifier = modifier) {
        lines.forEach { line ->
            val (prefix, background) = when (line.type) {
                DIFF_REMOVED -> "- " to Color(0x55E53935)
                DIFF_ADDED -> "+ " to Color(0x5543A047)
                else -> "  " to Color.Transparent
            }
            Text(
                prefix + line.text,
                modifier = Modifier.fillMaxWidth().background(background),
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            )
        }
    }
}

internal const val DIFF_SAME = 0
internal const val DIFF_REMOVED = -1
internal const val DIFF_ADDED = 1

/** A line diff through the longest common subsequence of the two texts' lines. */
internal fun diffLines(original: String, generated: String): List<DiffLine> {
    // Splitting on '\n' always yields at least one line, so an empty text counts as one empty line
    // and a trailing newline adds an empty last line.
    val a = original.split('\n')
    val b = generated.split('\n')
    // lcs[i][j] is the common-subsequence length of a from i and b from j; the extra zero row and
    // column end the recursion.
    val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
    for (i in a.indices.reversed()) for (j in b.indices.reversed()) {
        lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
    }
    val out = mutableListOf<DiffLine>()
    var i = 0
    var j = 0
    // Example: a = x,y and b = y,z give lcs[0][0] = 1, and the walk emits -x, y, +z.
    while (i < a.size || j < b.size) {
        when {
            i < a.size && j < b.size && a[i] == b[j] -> { out += DiffLine(a[i], DIFF_SAME); i++; j++ }
            // On a tie the removal goes first, so a changed line shows its old form above its new
            // one.
            i < a.size && (j == b.size || lcs[i + 1][j] >= lcs[i][j + 1]) -> { out += DiffLine(a[i], DIFF_REMOVED); i++ }
            else -> { out += DiffLine(b[j], DIFF_ADDED); j++ }
        }
    }
    return out
}

/** Asks for one completion in the chosen mode; the result or the error lands in its holder. */
internal fun generate(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    resultState: MutableState<String?>,
    client: DeepSeekClient,
    original: String,
    config: AiConfig,
    modeState: MutableState<RewriteMode>,
) {
    // Read before launching, so switching modes during a request does not change that request.
    val mode = modeState.value
    loadingState.value = true
    errorState.value = null
    scope.launch {
        try {
            // Only success writes the result; after a failure the previous result stays.
            resultState.value = client.complete(mode.instruction, original, config)
        } catch (e: Exception) {
            // Exceptions without a message fall back to the class's simple name.
            errorState.value = e.message ?: e.javaClass.simpleName
        } finally {
            // Runs on success and failure alike, so loading never stays true after the call ends.
            loadingState.value = false
        }
    }
}
