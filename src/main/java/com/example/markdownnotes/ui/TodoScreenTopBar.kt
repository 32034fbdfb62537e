/*
 * Builds the to-do screen's top app bar, whose three actions work only on holders the caller
 * passes in. Two buttons hand the context, the calendar permission launcher and the shared prompt
 * and template lists to requestCalendarImport and batchSystemAlarms. The add button looks at the
 * current tab, and at whether any template exists, to choose which editor to open by setting an
 * editor state's value. The bar keeps no state of its own, so each change it makes shows up
 * wherever the same holders are read.
 */
package com.example.markdownnotes.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.markdownnotes.reminder.ReminderPrompt
import com.example.markdownnotes.reminder.ReminderTemplate

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TodoScreenTopBar(
    context: Context,
    calendarPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    promptsState: MutableState<List<ReminderPrompt>>,
    templatesState: MutableState<List<ReminderTemplate>>,
    tabState: MutableState<TodoTab>,
    templateEditorState: MutableState<ReminderTemplate?>,
    promptEditorState: MutableState<ReminderPrompt?>
) {
    TopAppBar(
        title = { Text("待办") },
        actions = {
            val importHandler = remember(context, calendarPermission) {
                {
                    // Remembered on context and the launcher only; the lists go in as MutableState
                    // holders rather than copied values, so their current contents can still be
                    // read when the click happens.
                    requestCalendarImport(
                        context,
                        calendarPermission,
                        promptsState,
                        templatesState
                    )
                }
            }
            TextButton(onClick = importHandler) { Text("导日程") }

            val batchHandler = remember(context) {
                {
                    batchSystemAlarms(
                        context,
                        promptsState,
                        templatesState
                    )
                }
            }
            TextButton(onClick = batchHandler) { Text("批量系统提醒") }

            val addHandler = remember {
                {
                    // This remember has no keys, so the lambda keeps the holders it captured
                    // first; it reads .value on every click, which gives it the tab and template
                    // list current at that moment.
                    when (tabState.value) {
                        TodoTab.PROMPTS -> {
                            // A prompt needs a template; without one, open the template editor instead
                            if (templatesState.value.isEmpty()) {
                                // A blank template goes into the template editor and the tab moves
                                // to CONFIGS, so pressing add on the prompts tab with no templates
                                // starts template creation instead.
                                templateEditorState.value = ReminderTemplate(category = "")
                                tabState.value = TodoTab.CONFIGS
                            } else {
                                // The new prompt is tied to the first template; with templates [A,
                                // B] it gets A's id, and its title starts empty.
                                promptEditorState.value = ReminderPrompt(
                                    templateId = templatesState.value.first().id,
                                    content = ""
                                )
                            }
                        }

                        // On the configs tab, add always opens a blank template, whether or not
                        // templates already exist.
                        TodoTab.CONFIGS -> {
                            templateEditorState.value = ReminderTemplate(category = "")
                        }
                    }
                }
            }
            IconButton(onClick = addHandler) {
                Icon(imageVector = Icons.Default.Add, contentDescription = "新增")
            }
        }
    )
}
