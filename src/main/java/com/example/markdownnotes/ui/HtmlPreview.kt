/*
 * Renders a note's HTML, either a full document or a fragment, in a WebView with the user's custom
 * CSS injected, and can report selected text back to Compose. HtmlPreview builds the document
 * string, the factory creates and configures the WebView once, and update reloads it only when the
 * document string differs from the one saved in the view's tag.
 */
package com.example.markdownnotes.ui

import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.example.markdownnotes.ui.theme.LocalCustomCss

/** 将 HTML（完整文档或片段）渲染到 WebView，并注入自定义 CSS。*/
@Composable
fun HtmlPreview(
    html: String,
    baseUrl: String,
    dark: Boolean,
    modifier: Modifier = Modifier,
    onText: ((String) -> Unit)? = null
) {
    // The WebView and its JavaScript bridge outlive recompositions, so they read the callback
    // through this state and always call the newest lambda.
    val currentOnText = rememberUpdatedState(onText)
    val custom = LocalCustomCss.current
    val bg = if (dark) "#111111" else "#FFFFFF"
    // Rebuilt only when html, dark or the custom CSS changes, and baseUrl is not a key.
    val document = remember(html, dark, custom) {
        // 把自定义 CSS 注入到 </head> 前面
        if (html.contains("<html", ignoreCase = true)) {
            // 完整 HTML：把 CSS 加到 </head>
            val closeHead = "</head>"
            // Only the first closing head tag gets the style block, matched in any letter case.
            if (html.contains(closeHead, ignoreCase = true)) {
                html.replaceFirst(closeHead, "<style id=\"dsh-custom\">$custom</style>$closeHead", ignoreCase = true)
            } else {
                // With no head to close, the custom style is appended after the whole document.
                html + "<style id=\"dsh-custom\">$custom</style>"
            }
        } else {
            """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <style>body{margin:16px;background:$bg;color:${if (dark) "#eee" else "#222"};font-family:sans-serif;line-height:1.6}</style>
            <style id="dsh-custom">$custom</style>
            </head><body>$html</body></html>
            """.trimIndent()
        }
    }
    AndroidView(
        modifier = modifier,
        factory = {
            WebView(it).apply {
                setBackgroundColor(if (dark) 0xFF111111.toInt() else 0xFFFFFFFF.toInt())
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true
                settings.allowContentAccess = true
                settings.loadsImagesAutomatically = true
                // 选中的文字停稳后经由 AndroidSelection 交给 onText
                addJavascriptInterface(object {
                    // JavaScript calls arrive off the main thread, so post hands the text to the
                    // UI thread before invoking the callback.
                    @JavascriptInterface
                    fun onText(text: String) { post { currentOnText.value?.invoke(text) } }
                }, "AndroidSelection")
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?, request: WebResourceRequest?
                    ): Boolean {
                        val url = request?.url?.toString().orEmpty()
                        // 只有 http/file/data 链接在 WebView 中加载
                        if (!url.startsWith("http") && !url.startsWith("file") && !url.startsWith("data:")) {
                            return true // 阻止在 WebView 中加载
                        }
                        return false
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        // Each load replaces the document, so the selection listener is
                        // reinstalled per page, and only when a callback is set at that moment.
                        if (currentOnText.value != null) view?.evaluateJavascript(SELECTION_SCRIPT, null)
                    }
                }
                loadDataWithBaseURL(baseUrl, document, "text/html", "UTF-8", null)
            }
        },
        update = { wv ->
            wv.setBackgroundColor(if (dark) 0xFF111111.toInt() else 0xFFFFFFFF.toInt())
            // 内容变化时再 load（避免无谓重载）
            if (wv.tag as? String != document) {
                // The tag holds the last loaded document, so recompositions with identical content
                // skip the reload.
                wv.tag = document
                wv.loadDataWithBaseURL(baseUrl, document, "text/html", "UTF-8", null)
            }
        }
    )
}

// 选区变化后停 600ms 再上报非空的选中文字
private const val SELECTION_SCRIPT = "(function(){var t;document.addEventListener('selectionchange',function(){" +
    "clearTimeout(t);t=setTimeout(function(){var s=String(window.getSelection());" +
    "if(s.trim())AndroidSelection.onText(s);},600);});})()"
