/*
 * The settings screen. It shows, in one scrolling column, the theme and language, the custom CSS
 * theme, the editor options with the search highlight colour and the note background, the note
 * libraries, the AI assistant and the about part with the support panel. It holds only drafts of
 * the text fields; every setting comes in as a value and goes out through its callback, except the
 * language and the custom CSS, which LanguageManager and CustomThemeStore keep. A new contactKey
 * above 0 scrolls to the about part.
 */
package com.example.markdownnotes.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.markdownnotes.ai.AiConfig
import com.example.markdownnotes.ai.AiPermission
import com.example.markdownnotes.data.NoteRepository
import com.example.markdownnotes.ui.theme.CustomThemeStore
import com.example.markdownnotes.ui.theme.ThemeMode
import java.io.File
import kotlinx.coroutines.launch

/** The note that the AI tool write_css_theme writes the custom theme into. */
private const val CUSTOM_THEME_NOTE = "自定义主题.md"

/** The first ```css block of a note. */
private val CSS_BLOCK = Regex("```css[ \\t]*\\r?\\n([\\s\\S]*?)```")

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    currentTheme: ThemeMode,
    onThemeChange: (ThemeMode) -> Unit,
    minimapEnabled: Boolean,
    onMinimapEnabledChange: (Boolean) -> Unit,
    syncScroll: Boolean,
    onSyncScrollChange: (Boolean) -> Unit,
    editorWrap: Boolean,
    onEditorWrapChange: (Boolean) -> Unit,
    showLineNumbers: Boolean,
    onShowLineNumbersChange: (Boolean) -> Unit,
    backgroundImagePath: String?,
    onBackgroundImagePathChange: (String?) -> Unit,
    backgroundOpacity: Float,
    onBackgroundOpacityChange: (Float) -> Unit,
    libraries: List<String>,
    currentLibrary: String,
    onLibrarySelected: (String) -> Unit,
    onCreateLibrary: (String) -> Unit,
    onDeleteLibrary: (String) -> Unit,
    onPickExternalFolder: () -> Unit,
    searchHighlightColor: Color,
    onSearchHighlightColorChange: (Int) -> Unit,
    aiConfig: AiConfig,
    onAiConfigChange: (AiConfig) -> Unit,
    aiPermission: AiPermission,
    onAiPermissionChange: (AiPermission) -> Unit,
    aiCollapseTools: Boolean,
    onAiCollapseToolsChange: (Boolean) -> Unit,
    aiReminderTools: Boolean,
    onAiReminderToolsChange: (Boolean) -> Unit,
    onAiQuery: (String) -> Unit,
    contactKey: Int,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // The repository of the open library, for reading the theme note.
    val repository = remember(currentLibrary) { NoteRepository(context).apply { switchLibrary(currentLibrary) } }
    val prefs = remember { context.getSharedPreferences("markdown_notes_prefs", Context.MODE_PRIVATE) }

    val themeName = remember { mutableStateOf(CustomThemeStore.name) }
    val themeCss = remember { mutableStateOf(CustomThemeStore.css) }
    val aiThemeOpen = remember { mutableStateOf(false) }
    val aiThemeDraft = remember { mutableStateOf("") }
    val newLibrary = remember { mutableStateOf("") }
    val deleteTarget = remember { mutableStateOf<String?>(null) }
    val donateOpen = remember { mutableStateOf(false) }
    val apiKey = remember(aiConfig) { mutableStateOf(aiConfig.apiKey) }
    val baseUrl = remember(aiConfig) { mutableStateOf(aiConfig.baseUrl) }
    val model = remember(aiConfig) { mutableStateOf(aiConfig.model) }
    val threshold = remember(aiConfig) { mutableStateOf(aiConfig.compactionThreshold.toString()) }

    // The picked image is copied into the app's images/ folder; the editor draws it from there.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            val saved = repository.saveImage(uri) ?: return@launch
            onBackgroundImagePathChange(File(context.filesDir, saved).absolutePath)
        }
    }

    LaunchedEffect(contactKey) {
        if (contactKey > 0) scrollState.animateScrollTo(scrollState.maxValue)
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tr("设置"), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                TextButton(onClick = onClose) { Text(tr("关闭")) }
            }
            HorizontalDivider()
            Column(
                Modifier.fillMaxSize().verticalScroll(scrollState).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // ---- Appearance: theme and language ----
                SectionTitle(tr("外观"))
                Text(tr("主题"), style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ThemeMode.entries.forEach { mode ->
                        FilterChip(
                            selected = mode == currentTheme,
                            onClick = { onThemeChange(mode) },
                            label = { Text(tr(mode.label)) },
                        )
                    }
                }
                Text(tr("语言"), style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppLanguage.entries.forEach { language ->
                        FilterChip(
                            selected = language == LanguageManager.language,
                            onClick = { LanguageManager.update(context, language) },
                            label = { Text(language.nativeLabel) },
                        )
                    }
                }

                // ---- Custom CSS theme ----
                SectionTitle(tr("自定义 CSS 主题"))
                Hint(tr("让 AI 把 CSS 写进笔记「自定义主题.md」的 ```css 代码块，再点「从笔记读取」；保存后作为独立主题使用。"))
                OutlinedTextField(
                    value = themeName.value,
                    onValueChange = { themeName.value = it },
                    label = { Text(tr("主题名称")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = themeCss.value,
                    onValueChange = { themeCss.value = it },
                    label = { Text(tr("CSS")) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                )
                Hint(tr("支持 CSS 变量：--primary、--on-primary、--background、--on-background、--surface、--on-surface、--surface-variant、--on-surface-variant、--outline、--outline-variant、--primary-container、--secondary、--tertiary。普通 CSS 会注入 HTML / Mermaid / ECharts 预览。"))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = {
                        scope.launch {
                            val note = runCatching { repository.read(CUSTOM_THEME_NOTE) }.getOrNull()
                            note?.let { CSS_BLOCK.find(it) }?.let { themeCss.value = it.groupValues[1].trim() }
                        }
                    }) { Text(tr("从笔记读取")) }
                    OutlinedButton(onClick = {
                        CustomThemeStore.save(context, themeName.value, themeCss.value)
                        onThemeChange(ThemeMode.CUSTOM)
                    }) { Text(tr("保存并应用")) }
                    OutlinedButton(onClick = { aiThemeOpen.value = true }) { Text(tr("让 AI 写主题")) }
                }

                // ---- Editor ----
                SectionTitle(tr("编辑器"))
                SwitchRow(tr("显示文档小地图"), minimapEnabled, onMinimapEnabledChange)
                SwitchRow(tr("左右栏同步滚动"), syncScroll, onSyncScrollChange)
                SwitchRow(tr("编辑区自动换行"), editorWrap, onEditorWrapChange)
                SwitchRow(tr("显示行号"), showLineNumbers, onShowLineNumbersChange)
                Text(tr("搜索高亮颜色"), style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    HighlightPalette.forEachIndexed { index, color ->
                        val chosen = color == searchHighlightColor
                        Spacer(
                            Modifier
                                .size(32.dp)
                                .background(color, CircleShape)
                                .border(
                                    if (chosen) 3.dp else 1.dp,
                                    if (chosen) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline,
                                    CircleShape,
                                )
                                .clickable { onSearchHighlightColorChange(index) }
                                .semantics {
                                    contentDescription = "${tr("搜索高亮颜色")} ${index + 1}"
                                    selected = chosen
                                }
                        )
                    }
                }

                // ---- Note background ----
                SectionTitle(tr("笔记背景图"))
                Hint(tr("只在编辑/预览内容背后显示，可调透明度。"))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { imageLauncher.launch("image/*") }) {
                        Text(if (backgroundImagePath == null) tr("选择图片") else tr("更换"))
                    }
                    if (backgroundImagePath != null) {
                        OutlinedButton(onClick = { onBackgroundImagePathChange(null) }) { Text(tr("清除")) }
                    }
                }
                if (backgroundImagePath != null) {
                    Slider(
                        value = backgroundOpacity,
                        onValueChange = onBackgroundOpacityChange,
                        valueRange = 0f..1f,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                // ---- Libraries ----
                SectionTitle(tr("笔记根目录"))
                Hint(tr("笔记保存在应用内部存储的 notes/ 目录，图片在 images/；可以用右侧的 Device Explorer 查看。"))
                Text(tr("当前笔记库"), style = MaterialTheme.typography.labelLarge)
                libraries.forEach { library ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        FilterChip(
                            selected = library == currentLibrary,
                            onClick = { onLibrarySelected(library) },
                            label = { Text(library.ifEmpty { "notes/" }) },
                            modifier = Modifier.weight(1f),
                        )
                        if (library.isNotEmpty()) {
                            TextButton(
                                onClick = { deleteTarget.value = library },
                                modifier = Modifier.semantics { contentDescription = "${tr("删除")} $library" },
                            ) { Text(tr("删除")) }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = newLibrary.value,
                        onValueChange = { newLibrary.value = it },
                        label = { Text(tr("新建笔记库")) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(
                        onClick = {
                            onCreateLibrary(newLibrary.value.trim())
                            newLibrary.value = ""
                        },
                        enabled = newLibrary.value.isNotBlank(),
                    ) { Text(tr("创建")) }
                }
                OutlinedButton(onClick = onPickExternalFolder) { Text("${tr("打开")}…") }

                // ---- AI ----
                SectionTitle(tr("AI 助手（DeepSeek）"))
                Hint(tr("对话和网页搜索都使用同一个 API Key；搜索走 /v1/tools/search。"))
                OutlinedTextField(
                    value = apiKey.value,
                    onValueChange = { apiKey.value = it },
                    label = { Text(tr("API Key")) },
                    placeholder = { Text(tr("sk-…")) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = baseUrl.value,
                    onValueChange = { baseUrl.value = it },
                    label = { Text(tr("Base URL")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = model.value,
                    onValueChange = { model.value = it },
                    label = { Text(tr("模型")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = threshold.value,
                    onValueChange = { threshold.value = it.filter(Char::isDigit) },
                    label = { Text(tr("上下文压缩阈值（tokens）")) },
                    supportingText = { Text(tr("默认 900000，即 1M 的 90%；超过后自动摘要较早对话")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                TextButton(onClick = {
                    val config = aiConfig.copy(
                        apiKey = apiKey.value.trim(),
                        baseUrl = baseUrl.value.trim(),
                        model = model.value.trim(),
                        compactionThreshold = threshold.value.toIntOrNull() ?: AiConfig.DEFAULT_COMPACTION_THRESHOLD,
                    )
                    config.save(prefs)
                    onAiConfigChange(config)
                }) { Text(tr("保存")) }
                SwitchRow(tr("允许网页搜索"), aiConfig.searchEnabled) {
                    val config = aiConfig.copy(searchEnabled = it)
                    config.save(prefs)
                    onAiConfigChange(config)
                }
                Text(tr("Agent 权限"), style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(AiPermission.AUTO to "自动", AiPermission.ASK to "授权", AiPermission.READ_ONLY to "只读")
                        .forEach { (permission, label) ->
                            FilterChip(
                                selected = permission == aiPermission,
                                onClick = { onAiPermissionChange(permission) },
                                label = { Text(tr(label)) },
                            )
                        }
                }
                SwitchRow(tr("自动收起工具调用"), aiCollapseTools, onAiCollapseToolsChange)
                SwitchRow(tr("提醒"), aiReminderTools, onAiReminderToolsChange)

                // ---- About and contact ----
                SectionTitle(tr("关于"))
                Text(tr("LOCAL · MARKDOWN · AI"), style = MaterialTheme.typography.labelMedium)
                Hint(tr("用 Jetpack Compose 编写的 Markdown 笔记：文件树、多标签、编辑/渲染分栏、真实小地图、搜索、图片，以及能读写的 DeepSeek AI 助手。"))
                Text(tr("联系开发者"), style = MaterialTheme.typography.labelLarge)
                OutlinedButton(onClick = { donateOpen.value = true }) { Text(tr("支持开发者（打赏）")) }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    if (aiThemeOpen.value) {
        // A plain Dialog like the sticky editor's: the platform AlertDialog around a text field
        // never settles its layout under the test host.
        Dialog(
            onDismissRequest = { aiThemeOpen.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(Modifier.fillMaxWidth().padding(20.dp), shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr("让 AI 写一个主题"), style = MaterialTheme.typography.titleMedium)
                    Hint(tr("描述想要的颜色/风格，AI 会调用 write_css_theme 生成 CSS，并写入「自定义主题.md」。"))
                    OutlinedTextField(
                        value = aiThemeDraft.value,
                        onValueChange = { aiThemeDraft.value = it },
                        placeholder = { Text(tr("例如：墨绿色护眼 / 赛博紫 / 暖纸质")) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { aiThemeOpen.value = false }) { Text(tr("取消")) }
                        TextButton(
                            onClick = {
                                aiThemeOpen.value = false
                                onAiQuery("请调用 write_css_theme 写一个自定义 CSS 主题：${aiThemeDraft.value.trim()}")
                                aiThemeDraft.value = ""
                            },
                            enabled = aiThemeDraft.value.isNotBlank(),
                        ) { Text(tr("发送")) }
                    }
                }
            }
        }
    }

    deleteTarget.value?.let { library ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("${tr("删除")}「$library」？") },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget.value = null
                    onDeleteLibrary(library)
                }) { Text(tr("删除")) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text(tr("取消")) } },
        )
    }

    if (donateOpen.value) {
        Dialog(onDismissRequest = { donateOpen.value = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                SettingsDonateSection(scope, context, donateOpen).Content()
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Spacer(Modifier.height(8.dp))
    Text(text, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
