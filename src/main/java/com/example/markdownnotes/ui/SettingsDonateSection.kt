/*
 * Shows a scrollable support panel: a heading and note, two drawable images side by side, each
 * with a caption, a hint line, then a row of two buttons. The class holds no state of its own; it
 * draws from three values its owner passes in. One button starts launchDonateFlow in a coroutine
 * on the given scope, and the other writes false into the shared donateOpen state.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.markdownnotes.R
import kotlinx.coroutines.launch

/**
 * The owner creates and keeps all three constructor values, so this class only reads scope and
 * context and writes donateOpen.
 */
internal class SettingsDonateSection(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val donateOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    /**
     * Reads nothing from donateOpen, so writing false to it in the second button does not change
     * what this method draws.
     */
    @Composable
    fun Content() {
        // Padding comes before verticalScroll, so the 18dp margin stays fixed outside the
        // scrolling area and only the content inside it moves when it is taller than the space.
        Column(
            modifier = Modifier
                .padding(18.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = tr("\u652f\u6301\u5f00\u53d1\u8005"),
                style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
            )
            Text(
                text = tr("\u5982\u679c\u300c\u901f\u8bb0\u300d\u5bf9\u4f60\u6709\u5e2e\u52a9\uff0c\u53ef\u4ee5\u626b\u7801\u968f\u559c\u652f\u6301\uff0c\u611f\u8c22\u3002"),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(14.dp))
            // Both columns have weight 1f, so they split the width left after the 12dp gap
            // equally: a 300dp row gives each (300 - 12) / 2 = 144dp.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = androidx.compose.ui.Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                ) {
                    // aspectRatio(0.72f) sets height to width / 0.72, so a 144dp column gives a
                    // 200dp-tall box. ContentScale.Fit scales the whole drawable to fit inside
                    // that box without cropping.
                    Image(
                        painter = painterResource(id = R.drawable.alipay_qr),
                        contentDescription = "\u652f\u4ed8\u5b9d\u6536\u6b3e\u7801",
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(0.72f),
                        contentScale = ContentScale.Fit,
                    )
                    Text(tr("\u652f\u4ed8\u5b9d"), style = androidx.compose.material3.MaterialTheme.typography.labelMedium)
                }
                // Uses the same weight, aspect ratio and scaling as the first column, so both
                // images get boxes of the same size.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.wechatpay_qr),
                        contentDescription = "\u5fae\u4fe1\u6536\u6b3e\u7801",
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(0.72f),
                        contentScale = ContentScale.Fit,
                    )
                    Text(tr("\u5fae\u4fe1\u652f\u4ed8"), style = androidx.compose.material3.MaterialTheme.typography.labelMedium)
                }
            }
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = tr("\u6253\u5f00\u652f\u4ed8\u5b9d\u6216\u5fae\u4fe1\u300c\u626b\u4e00\u626b\u300d\u5373\u53ef\u3002"),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
            )
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(6.dp))
            // fillMaxWidth is what lets Arrangement.End push the buttons to the right edge;
            // without it the row would wrap its children and End would have no effect.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = androidx.compose.ui.Alignment.Top,
            ) {
                // The click only starts a coroutine on the owner's scope and returns at once.
                // launchDonateFlow runs inside that coroutine, so its work and any failure stay
                // within that scope.
                TextButton(
                    onClick = {
                        scope.launch {
                            launchDonateFlow(context)
                        }
                    },
                ) {
                    Text("\u2764\uFE0F", style = androidx.compose.material3.MaterialTheme.typography.titleSmall)
                }
                // Writing the MutableState makes every composable that reads donateOpen recompose
                // with the new value.
                TextButton(onClick = { donateOpen.value = false }) {
                    Text(tr("\u7ee7\u7eed\u4f7f\u7528"), color = androidx.compose.material3.MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}
