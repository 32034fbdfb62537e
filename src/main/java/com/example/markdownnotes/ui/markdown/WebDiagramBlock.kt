/*
 * Renders Mermaid and ECharts code blocks by building a complete HTML page around the source and
 * showing it in a fixed-height WebView. Each block reads the theme's background luminance to
 * choose light or dark colours and passes them to the library's own theme. It also inlines the
 * user's custom CSS. The finished document goes to DiagramWebView, which loads it with the app's
 * assets as base URL and reloads only when the HTML string changes.
 */
package com.example.markdownnotes.ui.markdown

import android.util.Base64
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.markdownnotes.ui.theme.LocalCustomCss

private const val MERMAID_ASSET = "file:///android_asset/mermaid.min.js"
private const val ECHARTS_ASSET = "file:///android_asset/echarts.min.js"

/**
 * 把 Mermaid 源码映射为 WebView HTML 渲染。
 */
@Composable
fun MermaidBlock(code: String) {
    // Background luminance below 0.5 counts as dark, so a pure black background (luminance 0)
    // selects the dark palette and Mermaid's "dark" theme.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val customCss = LocalCustomCss.current
    val bg = if (isDark) "#111111" else "#FFFFFF"
    val fg = if (isDark) "#EEEEEE" else "#222222"
    // Ampersands are replaced first; otherwise the "&" inside "&lt;" would be escaped again. For
    // example "a<b" becomes "a&lt;b" rather than "a&amp;lt;b".
    val safeCode = code.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    val doc = """
        <!DOCTYPE html><html><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <style>body{margin:8px;background:$bg;color:$fg;font-family:sans-serif}</style>
        <style id="dsh-custom">$customCss</style>
        <script src="$MERMAID_ASSET"></script>
        </head><body>
        <pre class="mermaid">$safeCode</pre>
        <script>
          try {
            mermaid.initialize({ startOnLoad: true, theme: '${if (isDark) "dark" else "default"}' });
          } catch (e) {
            document.body.innerHTML = '<p>Mermaid 加载失败：' + e + '</p>';
          }
        </script>
        </body></html>
    """.trimIndent()
    // Mermaid draws into the page's own flow, so the 300 dp frame sets how much of a tall diagram
    // is visible.
    DiagramWebView(doc, heightDp = 300)
}

/**
 * 用 ECharts 渲染 ```echart``` JSON 配置。
 *
 * 字符串用 Base64 transport，JS 端用 [atob] 解码后 JSON.parse——
 * 这样可以安全地把任意 UTF-8 文本传进 HTML，不需要处理 JS 字符串转义。
 */
@Composable
fun EChartBlock(code: String) {
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val customCss = LocalCustomCss.current
    val bg = if (isDark) "#111111" else "#FFFFFF"
    val fg = if (isDark) "#EEEEEE" else "#222222"
    // Base64 传过去：直接换成 \n / " 字面量都不安全
    val encoded = Base64.encodeToString(code.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    // atob yields one character per byte, Uint8Array.from turns those back into raw bytes, and
    // TextDecoder rebuilds the UTF-8 text. For example "é" travels as two bytes and comes back as
    // one character. NO_WRAP output contains no quotes or line breaks, so it fits inside the
    // single-quoted JS literal.
    val doc = """
        <!DOCTYPE html><html><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <style>html,body{margin:0;padding:0;background:$bg;height:100%}</style>
        <style id="dsh-custom">$customCss</style>
        <script src="$ECHARTS_ASSET"></script>
        </head><body>
        <div id="chart" style="width:100%;height:300px"></div>
        <script>
          try {
            var raw = new TextDecoder('utf-8').decode(Uint8Array.from(atob('$encoded'), function(c){ return c.charCodeAt(0); }));
            var option = JSON.parse(raw);
            var chart = echarts.init(document.getElementById('chart'), '${if (isDark) "dark" else "light"}');
            chart.setOption(option);
            window.addEventListener('resize', function(){ chart.resize(); });
          } catch (e) {
            document.body.innerHTML = '<p style="color:$fg;font-family:sans-serif;padding:12px">ECharts 配置需要是 JSON：' + e + '</p>';
          }
        </script>
        </body></html>
    """.trimIndent()
    // The chart div is 300px tall with zero body margin, placed inside a 320 dp frame.
    DiagramWebView(doc, heightDp = 320)
}

/**
 * 复用 WebView 视图：接受完整 HTML 文档文本，用固定高度嵌入 Compose 树。
 */
@Composable
private fun DiagramWebView(documentHtml: String, heightDp: Int) {
    // The Surface supplies the rounded corners and the surfaceVariant colour. The WebView below is
    // sized to the same height, so the two match.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(heightDp.dp),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // With a transparent WebView, any area the page does not paint shows the
                    // Surface colour.
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.loadsImagesAutomatically = true
                    settings.allowFileAccess = true
                    settings.allowFileAccessFromFileURLs = false
                    settings.allowUniversalAccessFromFileURLs = false
                    webViewClient = WebViewClient()
                    loadDataWithBaseURL(
                        "file:///android_asset/",
                        documentHtml,
                        "text/html",
                        "UTF-8",
                        null,
                    )
                }
            },
            update = { view ->
                // 图变 -> 重新加载
                if (view.tag != documentHtml) {
                    view.tag = documentHtml
                    view.loadDataWithBaseURL(
                        "file:///android_asset/",
                        documentHtml,
                        "text/html",
                        "UTF-8",
                        null,
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(heightDp.dp),
        )
    }
}
