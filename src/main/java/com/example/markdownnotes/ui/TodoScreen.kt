/*
 * The to-do screen: reminder prompts and their configs (templates) from ReminderStore, on two tabs
 * under TodoScreenTopBar. A config and a prompt each open in a full-screen editor.
 * Every save, switch and delete writes through the store, books or cancels the prompt's alarm
 * through ReminderScheduler, reloads the lists and refreshes the reminder widget. Launch
 * parameters can open the add flow or a given prompt, and onLaunchConsumed reports that such a
 * request was acted on.
 */
package com.example.markdownnotes.ui

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.example.markdownnotes.reminder.CalendarRepository
import com.example.markdownnotes.reminder.ReminderMode
import com.example.markdownnotes.reminder.ReminderNotifier
import com.example.markdownnotes.reminder.ReminderPrompt
import com.example.markdownnotes.reminder.ReminderScheduler
import com.example.markdownnotes.reminder.ReminderStore
import com.example.markdownnotes.reminder.ReminderTemplate
import com.example.markdownnotes.reminder.SystemAlarmHelper
import com.example.markdownnotes.reminder.formatNextTrigger
import com.example.markdownnotes.reminder.nextTriggerMillis
import com.example.markdownnotes.reminder.weekdayLabel
import com.example.markdownnotes.widget.ReminderWidgetProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Chooses one of three views on each composition: the config editor when templateEditorState is
 * set, else the prompt editor when promptEditorState is set, else the tabbed lists with their
 * delete dialogs. Both editors replace the whole screen through an early return, so the top bar,
 * tabs and delete dialogs are not composed while an editor is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodoScreen(
    onShowFiles: () -> Unit,
    onShowSticky: () -> Unit,
    initialAdd: Boolean = false,
    initialPromptId: String? = null,
    onLaunchConsumed: () -> Unit = {}
) {
    val context = LocalContext.current
    // Remembered, so one store instance serves every recomposition of this screen.
    val store = remember { ReminderStore(context) }
    // Both lists are read from the store once, when the screen enters composition; after that only
    // reload() refreshes them, so every write below must be followed by reload() for the cards to
    // change.
    val promptsState = remember { mutableStateOf(store.prompts()) }
    val templatesState = remember { mutableStateOf(store.templates()) }
    // Starts on the prompts tab; launch requests and the empty-state buttons may switch it.
    val tabState = remember { mutableStateOf(TodoTab.PROMPTS) }
    // A non-null value opens that template's editor, or that prompt's editor.
    val templateEditorState = remember { mutableStateOf<ReminderTemplate?>(null) }
    val promptEditorState = remember { mutableStateOf<ReminderPrompt?>(null) }
    var deletingPrompt by remember { mutableStateOf<ReminderPrompt?>(null) }
    var deletingTemplate by remember { mutableStateOf<ReminderTemplate?>(null) }

    // Re-reads both lists from the store and then refreshes the widget, so the widget sees the
    // same data the cards show; each save, switch and delete calls it after its store write.
    fun reload() {
        promptsState.value = store.prompts()
        templatesState.value = store.templates()
        ReminderWidgetProvider.notifyChanged(context)
    }

    // Asked for by requestCalendarImport when the calendar permissions are missing.
    val calendarPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        if (granted.isNotEmpty() && granted.values.all { it }) {
            // Reads the holders when the result arrives, so the import uses the lists as they are
            // when the user answers, not as they were when the request was made.
            importRemindersToCalendar(context, promptsState.value, templatesState.value)
        } else {
            // Reached when any requested permission is denied or the result map is empty.
            Toast.makeText(context, "没有日历权限。", Toast.LENGTH_SHORT).show()
        }
    }

    // Android 13 and later post no notification until the user allows it; a test asks first.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // Launch requests: the add flow of the prompts tab, or a given prompt's editor.
    LaunchedEffect(initialAdd) {
        // The effect runs again only when initialAdd changes, so passing true twice in a row opens
        // the add flow once.
        if (initialAdd) {
            tabState.value = TodoTab.PROMPTS
            // A prompt needs a config, so with no configs the flow opens a blank config editor on
            // the configs tab instead; otherwise a blank prompt bound to the first config opens.
            val first = templatesState.value.firstOrNull()
            if (first == null) {
                // The editor's isNew below is true while this template's id is absent from the
                // loaded list.
                templateEditorState.value = ReminderTemplate(category = "")
                tabState.value = TodoTab.CONFIGS
            } else {
                promptEditorState.value = ReminderPrompt(templateId = first.id, content = "")
            }
            // Reported after either branch, once the editor holder has been set.
            onLaunchConsumed()
        }
    }
    // Keyed on the id, so a new id reruns the effect while the same id does not.
    LaunchedEffect(initialPromptId) {
        val id = initialPromptId
        if (!id.isNullOrBlank()) {
            // An unknown id opens nothing, yet the request is still reported as consumed below.
            store.getPrompt(id)?.let {
                tabState.value = TodoTab.PROMPTS
                promptEditorState.value = it
            }
            onLaunchConsumed()
        }
    }

    // Checked before the prompt editor, so if both holders were set the config editor would show.
    val editingTemplate = templateEditorState.value
    if (editingTemplate != null) {
        // key on the id discards the host's remembered holders when a different template is
        // edited, so each editor is seeded from its own template; without it the form would keep
        // the previous template's values.
        key(editingTemplate.id) {
            // onSave writes the template, then reschedules every prompt that uses it, since their
            // alarm times come from its rule; reload and closing follow, in that order.
            TemplateEditorHost(
                initial = editingTemplate,
                isNew = templatesState.value.none { it.id == editingTemplate.id },
                onBack = { templateEditorState.value = null },
                onSave = { template ->
                    store.saveTemplate(template)
                    store.promptsUsing(template.id).forEach { ReminderScheduler.schedule(context, it, template) }
                    reload()
                    templateEditorState.value = null
                }
            )
        }
        // Stops here so nothing of the list view composes beneath the editor.
        return
    }

    val editingPrompt = promptEditorState.value
    if (editingPrompt != null) {
        // Same reason as the template key: a different prompt gets fresh editor fields.
        key(editingPrompt.id) {
            // isNew is decided by whether the id is already in the loaded prompt list; saving
            // writes the prompt, then books or cancels its alarm against its current config, then
            // reloads and closes.
            PromptEditorScreen(
                initial = editingPrompt,
                isNew = promptsState.value.none { it.id == editingPrompt.id },
                templates = templatesState.value,
                onBack = { promptEditorState.value = null },
                onSave = { prompt ->
                    store.savePrompt(prompt)
                    val template = store.getTemplate(prompt.templateId)
                    if (template != null) {
                        // The store's copy of the config is used rather than the in-memory list,
                        // so a config saved a moment ago is honoured.
                        ReminderScheduler.schedule(context, prompt, template)
                    } else {
                        // The chosen config no longer exists, so any alarm left for this prompt is
                        // cancelled rather than booked.
                        ReminderScheduler.cancel(context, prompt.id)
                    }
                    reload()
                    promptEditorState.value = null
                }
            )
        }
        return
    }

    Scaffold(
        topBar = {
            TodoScreenTopBar(
                context, calendarPermission, promptsState, templatesState, tabState,
                templateEditorState, promptEditorState
            )
        },
        bottomBar = { MainBottomBar(1, onShowFiles, {}, onShowSticky) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = tabState.value.ordinal) {
                Tab(
                    selected = tabState.value == TodoTab.PROMPTS,
                    onClick = { tabState.value = TodoTab.PROMPTS },
                    text = { Text(tr("提示")) }
                )
                Tab(
                    selected = tabState.value == TodoTab.CONFIGS,
                    onClick = { tabState.value = TodoTab.CONFIGS },
                    text = { Text(tr("配置")) }
                )
            }
            // Read once here and shared by the prompt cards, which look up each prompt's config in
            // it.
            val templates = templatesState.value
            when (tabState.value) {
                TodoTab.PROMPTS -> LazyColumn(
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Always the first row, whether or not any prompts exist.
                    item { ExactAlarmNotice(context) }
                    // The empty state's hint and button depend on configs: with none it leads to
                    // creating a config, otherwise to a new prompt using the first config.
                    if (promptsState.value.isEmpty()) {
                        item {
                            EmptyTodoState(
                                title = tr("还没有提示"),
                                hint = if (templates.isEmpty()) tr("先创建一个提示配置") else null,
                                button = if (templates.isEmpty()) tr("创建第一个配置") else tr("新建提示"),
                                onClick = {
                                    if (templates.isEmpty()) {
                                        // Switches to the configs tab as well, so the new config
                                        // is listed where it belongs after saving.
                                        templateEditorState.value = ReminderTemplate(category = "")
                                        tabState.value = TodoTab.CONFIGS
                                    } else {
                                        promptEditorState.value =
                                            ReminderPrompt(templateId = templates.first().id, content = "")
                                    }
                                }
                            )
                        }
                    }
                    // Keyed by prompt id, so rows keep their identity when the list is reloaded.
                    items(promptsState.value, key = { it.id }) { prompt ->
                        val template = templates.firstOrNull { it.id == prompt.templateId }
                        // template is null when the prompt's config is gone; the card then hides
                        // the rule and disables the test button.
                        PromptCard(
                            prompt = prompt,
                            template = template,
                            onToggle = { enabled ->
                                store.setPromptEnabled(prompt.id, enabled)
                                if (template != null) {
                                    // The captured prompt still holds the old flag, so a copy
                                    // carrying the new one is handed to the scheduler.
                                    ReminderScheduler.schedule(context, prompt.copy(enabled = enabled), template)
                                } else {
                                    // Without a config there is nothing to schedule, so only a
                                    // cancel is issued.
                                    ReminderScheduler.cancel(context, prompt.id)
                                }
                                reload()
                            },
                            onTest = {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                                    PackageManager.PERMISSION_GRANTED
                                ) {
                                    // Only asks; the launcher's result callback does nothing, so
                                    // the user taps the test button again after granting.
                                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                                } else {
                                    // Below Android 13, or with the permission granted, the
                                    // notification is shown at once; with no config nothing
                                    // happens, though the card disables the button in that case.
                                    template?.let { ReminderNotifier.show(context, prompt, it) }
                                }
                            },
                            onEdit = { promptEditorState.value = prompt },
                            onDelete = { deletingPrompt = prompt }
                        )
                    }
                }

                TodoTab.CONFIGS -> LazyColumn(
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // An explanatory line always heads the configs list.
                    item {
                        Text(
                            tr("配置只保存「提示类型 + 时间规则」，可以被多条提示复用。"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Shown only while no config exists, in which case the items below add
                    // nothing.
                    if (templates.isEmpty()) {
                        item {
                            EmptyTodoState(
                                title = tr("还没有配置"),
                                hint = null,
                                button = tr("创建第一个配置"),
                                onClick = { templateEditorState.value = ReminderTemplate(category = "") }
                            )
                        }
                    }
                    // Keyed by template id for stable rows across reloads.
                    items(templates, key = { it.id }) { template ->
                        TemplateCard(
                            template = template,
                            onEdit = { templateEditorState.value = template },
                            onDelete = { deletingTemplate = template }
                        )
                    }
                }
            }
        }
    }

    // Cancels the alarm before deleting the prompt, then clears the holder and reloads; the dialog
    // body shows at most the first 80 characters of the content.
    deletingPrompt?.let { prompt ->
        AlertDialog(
            onDismissRequest = { deletingPrompt = null },
            title = { Text(tr("删除这条提示？")) },
            text = { Text(prompt.content.take(80)) },
            confirmButton = {
                TextButton(onClick = {
                    ReminderScheduler.cancel(context, prompt.id)
                    store.deletePrompt(prompt.id)
                    deletingPrompt = null
                    reload()
                }) { Text(tr("删除")) }
            },
            dismissButton = { TextButton(onClick = { deletingPrompt = null }) { Text(tr("取消")) } }
        )
    }

    // Deleting a config also deletes its prompts, so their alarms are cancelled first.
    deletingTemplate?.let { template ->
        AlertDialog(
            onDismissRequest = { deletingTemplate = null },
            title = { Text(tr("删除这个配置？")) },
            text = { Text(template.category) },
            confirmButton = {
                TextButton(onClick = {
                    store.promptsUsing(template.id).forEach { ReminderScheduler.cancel(context, it.id) }
                    store.deleteTemplate(template.id)
                    deletingTemplate = null
                    reload()
                }) { Text(tr("删除")) }
            },
            dismissButton = { TextButton(onClick = { deletingTemplate = null }) { Text(tr("取消")) } }
        )
    }
}

/**
 * A centred block with a title, an optional hint and one button; the hint's spacer is drawn only
 * with the hint, so the gap collapses when it is null.
 */
@Composable
private fun EmptyTodoState(title: String, hint: String?, button: String, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        if (hint != null) {
            Spacer(Modifier.height(8.dp))
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(16.dp))
        Button(onClick = onClick) { Text(button) }
    }
}

/**
 * One prompt: its content, its config's rule and next time, a switch that enables it, and buttons
 * to test its notification, edit it and delete it.
 */
@Composable
private fun PromptCard(
    prompt: ReminderPrompt,
    template: ReminderTemplate?,
    onToggle: (Boolean) -> Unit,
    onTest: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(prompt.content, style = MaterialTheme.typography.titleMedium)
                    // The rule line and the next time need a config; a prompt whose config is gone
                    // shows only its content.
                    if (template != null) {
                        Text(
                            template.category + " · " + template.scheduleDescription(),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium
                        )
                        // The next trigger is shown only for enabled prompts, and an empty string
                        // from formatNextTrigger draws no line.
                        if (prompt.enabled) {
                            val next = formatNextTrigger(nextTriggerMillis(template))
                            if (next.isNotEmpty()) {
                                Text(next, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
                // checked follows prompt.enabled, so the switch moves only after the caller
                // reloads the list with the new value.
                Switch(checked = prompt.enabled, onCheckedChange = onToggle)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr(if (prompt.enabled) "已启用" else "已关闭"),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Disabled when the config is missing, matching onTest, which needs a template to
                // show anything.
                TextButton(onClick = onTest, enabled = template != null) { Text(tr("测试")) }
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = tr("编辑")) }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = tr("删除")) }
            }
        }
    }
}

/** One config: its name, time mode and rule; a tap opens its editor. */
@Composable
private fun TemplateCard(template: ReminderTemplate, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Tapping anywhere on the card does what the edit icon does.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onEdit), shape = RoundedCornerShape(16.dp)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(template.category, style = MaterialTheme.typography.titleMedium)
                Text(
                    tr(if (template.mode == ReminderMode.TIMES) "指定时间点" else "每隔一段时间"),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium
                )
                Text(template.scheduleDescription(), style = MaterialTheme.typography.bodySmall)
            }
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = tr("编辑")) }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = tr("删除")) }
        }
    }
}

/** The editor of one prompt, full screen: which config it uses and what it says. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PromptEditorScreen(
    initial: ReminderPrompt,
    isNew: Boolean,
    templates: List<ReminderTemplate>,
    onBack: () -> Unit,
    onSave: (ReminderPrompt) -> Unit
) {
    var templateId by remember { mutableStateOf(initial.templateId) }
    var content by remember { mutableStateOf(initial.content) }
    // The back gesture goes to onBack, which closes without saving.
    BackHandler(onBack = onBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isNew) tr("新建提示") else tr("编辑")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("返回"))
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(18.dp)) {
            Text(tr("选择配置"), style = MaterialTheme.typography.titleSmall)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One chip per config; tapping selects that id, so one chip is selected when
                // templateId matches a listed config and none otherwise.
                templates.forEach { template ->
                    FilterChip(
                        selected = template.id == templateId,
                        onClick = { templateId = template.id },
                        label = { Text(template.category) }
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = content,
                onValueChange = { content = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("提示内容")) },
                placeholder = { Text(tr("例如：喝一杯水")) }
            )
            Spacer(Modifier.height(18.dp))
            // Saves a copy of initial, keeping its id and enabled flag, with trimmed content. Save
            // needs non-blank content and a templateId present in templates, so a prompt whose
            // config was deleted cannot be saved until a chip is picked.
            Button(
                onClick = { onSave(initial.copy(templateId = templateId, content = content.trim())) },
                modifier = Modifier.fillMaxWidth(),
                enabled = content.isNotBlank() && templates.any { it.id == templateId }
            ) { Text(tr("保存提示")) }
        }
    }
}

/**
 * Hosts TemplateEditorForm full screen. Its holders are seeded from the template
 * once, and the date and time pickers it asks for through its flags are shown here; each picker
 * resets its flag when it closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TemplateEditorHost(
    initial: ReminderTemplate,
    isNew: Boolean,
    onBack: () -> Unit,
    onSave: (ReminderTemplate) -> Unit
) {
    // The form is built once inside remember, so its onSave lambda reads this updated holder to
    // call the latest onSave rather than the first one captured.
    val currentOnSave by rememberUpdatedState(onSave)
    // dates, times, their picker flags and startTime are held here because the picker dialogs
    // below read and write them; the form's other holders are made inline and live only in the
    // form.
    val dates = remember { mutableStateOf(initial.dates) }
    val showCalendar = remember { mutableStateOf(false) }
    val times = remember { mutableStateOf(initial.times) }
    val showTimePicker = remember { mutableStateOf(false) }
    val showStartPicker = remember { mutableStateOf(false) }
    val startTime = remember { mutableStateOf(initial.startTime) }
    // Built once per host; the caller's key on the template id gives a new host, and so a new
    // form, for each template.
    val editor = remember {
        TemplateEditorForm(
            onSave = { currentOnSave(it) },
            initial = initial,
            category = mutableStateOf(initial.category),
            repeat = mutableStateOf(initial.repeat),
            weekDays = mutableStateOf(initial.weekDays.toSet()),
            dates = dates,
            showCalendar = showCalendar,
            mode = mutableStateOf(initial.mode),
            times = times,
            showTimePicker = showTimePicker,
            intervalValue = mutableStateOf(initial.intervalValue),
            intervalUnit = mutableStateOf(initial.intervalUnit),
            showStartPicker = showStartPicker,
            startTime = startTime,
            error = mutableStateOf(null)
        )
    }
    BackHandler(onBack = onBack)
    // The Scaffold's content is the form itself, invoked with the scaffold padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(tr(if (isNew) "新建配置" else "编辑配置")) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("返回"))
                    }
                }
            )
        }
    ) { padding -> editor(padding) }

    // Shown while the form has set showCalendar.
    if (showCalendar.value) {
        // The picker works in UTC midnights; it starts on today's local date.
        val utc = remember {
            // Dates are written as yyyy-MM-dd in UTC because the picker's millis are UTC
            // midnights; formatting them in a zone west of UTC would give the previous day.
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }
        // Today's local date is formatted as text, then parsed in UTC, giving that day's UTC
        // midnight: at 07:00 in UTC+8 the local day is kept, whereas the raw instant would still
        // fall on the previous UTC day.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = utc.parse(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))?.time
        )
        // Confirm appends the chosen day and drops duplicates with distinct, so picking one day
        // twice leaves one entry; new days go to the end, unsorted. Confirm with no selection only
        // closes.
        DatePickerDialog(
            onDismissRequest = { showCalendar.value = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { dates.value = (dates.value + utc.format(Date(it))).distinct() }
                    showCalendar.value = false
                }) { Text(tr("确认")) }
            },
            dismissButton = { TextButton(onClick = { showCalendar.value = false }) { Text(tr("取消")) } }
        ) { DatePicker(state = state) }
    }
    if (showTimePicker.value) {
        // New time points start at 09:00; confirm appends and de-duplicates, so adding 09:00 to a
        // list that already has it leaves the list unchanged.
        TimePickerHost(
            initial = "09:00",
            onDismiss = { showTimePicker.value = false },
            onConfirm = { time ->
                times.value = (times.value + time).distinct()
                showTimePicker.value = false
            }
        )
    }
    if (showStartPicker.value) {
        // Starts at the current start time, and confirm replaces it rather than appending.
        TimePickerHost(
            initial = startTime.value,
            onDismiss = { showStartPicker.value = false },
            onConfirm = { time ->
                startTime.value = time
                showStartPicker.value = false
            }
        )
    }
}

/** TimePickerDialogContent in a Dialog, in 24-hour form, starting at initial ("HH:mm"). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimePickerHost(initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Non-numeric parts are dropped before indexing, so "ab:30" yields [30] and opens at 23:00 (30
    // clamped to 23, minute defaulting to 0), while "25:70" opens at 23:59.
    val parts = initial.split(":").mapNotNull { it.trim().toIntOrNull() }
    val state = rememberTimePickerState(
        initialHour = parts.getOrNull(0)?.coerceIn(0, 23) ?: 9,
        initialMinute = parts.getOrNull(1)?.coerceIn(0, 59) ?: 0,
        is24Hour = true
    )
    Dialog(onDismissRequest = onDismiss) {
        // Scrolls, so that the buttons stay reachable on a short or landscape screen.
        Surface(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            shape = RoundedCornerShape(24.dp),
            tonalElevation = 6.dp
        ) {
            // onConfirm is handed straight through, so each caller clears its own picker flag.
            TimePickerDialogContent(state = state, onDismiss = onDismiss, onConfirm = onConfirm)
        }
    }
}

/** Seven chips, Monday first; a tap hands that Calendar.DAY_OF_WEEK value to onToggle. */
@Composable
internal fun WeekdayPicker(selected: Set<Int>, onToggle: (Int) -> Unit) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The values are Calendar constants, not positions: Monday is Calendar.MONDAY (2) and
        // Sunday is Calendar.SUNDAY (1), so selected must hold these same values.
        listOf(
            Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY
        ).forEach { day ->
            FilterChip(
                selected = day in selected,
                onClick = { onToggle(day) },
                label = { Text(weekdayLabel(day)) }
            )
        }
    }
}

/**
 * Tells whether the system lets the app book exact alarms, which ReminderScheduler uses when it
 * may, and leads to the system page that allows them. It is read again each time the app resumes.
 */
@Composable
private fun ExactAlarmNotice(context: Context) {
    // Counts resumes; each change of the count makes the remember below recompute, so granting the
    // permission in system settings and returning updates the card.
    var resumes by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumes++ }
    val allowed = remember(resumes) {
        // Below Android 12 (S) canScheduleExactAlarms does not exist and no grant is needed, so
        // allowed is true there.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
    }
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(14.dp)) {
            Text(tr("精确提醒"), style = MaterialTheme.typography.titleSmall)
            Text(
                tr(if (allowed) "已允许精确闹钟，息屏时也能尽量准时提醒。" else "未允许精确闹钟，息屏/省电模式下提醒可能延迟。"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The settings action exists only from S up, so the button is offered only there.
            if (!allowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                TextButton(onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.packageName))
                    )
                }) { Text(tr("去允许精确提醒")) }
            }
        }
    }
}

/**
 * The top bar's calendar import: with the calendar permissions it imports at once, otherwise it
 * asks for them through the launcher, whose result imports when they are granted.
 */
internal fun requestCalendarImport(
    context: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    prompts: MutableState<List<ReminderPrompt>>,
    templates: MutableState<List<ReminderTemplate>>
) {
    // Checked on each call, so a permission already granted skips the request and imports at once.
    if (CalendarRepository(context).hasPermission()) {
        importRemindersToCalendar(context, prompts.value, templates.value)
    } else {
        launcher.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
    }
}

/** Pairs each enabled prompt with its config; prompts whose config is gone are left out. */
private fun enabledPairs(
    prompts: List<ReminderPrompt>,
    templates: List<ReminderTemplate>
): List<Pair<ReminderTemplate, ReminderPrompt>> =
    prompts.filter { it.enabled }.mapNotNull { prompt ->
        templates.firstOrNull { it.id == prompt.templateId }?.let { it to prompt }
    }

/** Writes the enabled prompts into the calendar, one createForPrompts per config, as the AI's import does. */
private fun importRemindersToCalendar(
    context: Context,
    prompts: List<ReminderPrompt>,
    templates: List<ReminderTemplate>
) {
    val repo = CalendarRepository(context)
    // Null means there is no writable calendar; that case is reported before the check for enabled
    // prompts.
    val calendar = repo.calendarForWrite(null)
    val pairs = enabledPairs(prompts, templates)
    val message = when {
        calendar == null -> "没有可写的系统日历。"
        pairs.isEmpty() -> "没有已启用的提示。"
        else -> {
            // Prompts are grouped by their config, createForPrompts is called once per group, and
            // the counts it returns are summed: two prompts on one config and one on another give
            // two calls, and the toast reports their total.
            val count = pairs.groupBy({ it.first }, { it.second }).map { (template, items) ->
                repo.createForPrompts(template, items, calendar.id, remind = true)
            }.sum()
            "已向日历「${calendar.name}」写入 $count 条事件。"
        }
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/** Fills in a system clock alarm for each enabled prompt, as the AI's import_system_alarms does. */
internal fun batchSystemAlarms(
    context: Context,
    prompts: MutableState<List<ReminderPrompt>>,
    templates: MutableState<List<ReminderTemplate>>
) {
    // Only reads the holders; nothing is written back to them.
    val pairs = enabledPairs(prompts.value, templates.value)
    // With any pairs, the toast shows the number createBatch returns.
    val message = if (pairs.isEmpty()) {
        "没有已启用的提示。"
    } else {
        "已提交 ${SystemAlarmHelper.createBatch(context, pairs)} 条系统闹钟（每天/每周按时间点重复）。"
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
