/*
 * Renders an editor form for a reminder template and turns its inputs into a saved template. Every
 * input reads from and writes to the MutableState fields passed into the class, so state survives
 * recomposition and the caller can read it. The repeat choice and the time mode each decide which
 * sub-controls appear. Pressing save runs a fixed chain of checks, writes the first failure into
 * the error state, and passes a normalized copy of the initial template to the save callback only
 * when every check passes.
 */
package com.example.markdownnotes.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.markdownnotes.reminder.IntervalUnit
import com.example.markdownnotes.reminder.ReminderMode
import com.example.markdownnotes.reminder.ReminderRepeat
import com.example.markdownnotes.reminder.ReminderTemplate

import kotlin.math.roundToInt

/**
 * Holds no state of its own. Each field is a caller-owned MutableState, and invoke both reads and
 * writes it. Because every control writes straight into these states, the caller sees edits as
 * they happen, not only on save. The show flags are only ever set to true here; nothing in this
 * class reads them or sets them back to false.
 */
internal class TemplateEditorForm(
    private val onSave: (ReminderTemplate) -> Unit,
    private val initial: ReminderTemplate,
    private val category: MutableState<String>,
    private val repeat: MutableState<ReminderRepeat>,
    private val weekDays: MutableState<Set<Int>>,
    private val dates: MutableState<List<String>>,
    private val showCalendar: MutableState<Boolean>,
    private val mode: MutableState<ReminderMode>,
    private val times: MutableState<List<String>>,
    private val showTimePicker: MutableState<Boolean>,
    private val intervalValue: MutableState<Int>,
    private val intervalUnit: MutableState<IntervalUnit>,
    private val showStartPicker: MutableState<Boolean>,
    private val startTime: MutableState<String>,
    private val error: MutableState<String?>
) {
    /**
     * Draws the whole form in one scrolling column. Every read of a state's value subscribes this
     * composition to it, so any edit redraws the form with the new branch or label.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The outer padding keeps content inside the area the caller reserves. Scroll is applied
        // before the inner 18.dp padding, so that inner margin scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
        ) {
            // Stores the raw text as typed. Trimming and the blank check happen only at save time,
            // so spaces typed at either end stay visible while editing.
            OutlinedTextField(
                value = category.value,
                onValueChange = {
                    category.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "提示类型") },
                placeholder = { Text(text = "例如：喝水") },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = tr("重复"),
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The three chips form a single-choice group, because each click overwrites the
                // same repeat state. Switching away from weekly or dates does not clear weekDays
                // or dates, so an earlier selection comes back when the user switches back.
                FilterChip(
                    selected = repeat.value == ReminderRepeat.DAILY,
                    onClick = { repeat.value = ReminderRepeat.DAILY },
                    label = { Text(text = "每天") },
                )
                FilterChip(
                    selected = repeat.value == ReminderRepeat.WEEKLY,
                    onClick = { repeat.value = ReminderRepeat.WEEKLY },
                    label = { Text(text = "每周") },
                )
                FilterChip(
                    selected = repeat.value == ReminderRepeat.DATES,
                    onClick = { repeat.value = ReminderRepeat.DATES },
                    label = { Text(text = "指定日期") },
                )
            }
            when {
                // Enum constants are singletons, so identity comparison gives the same result as
                // the == used elsewhere. DAILY matches no branch and adds no controls.
                repeat.value === ReminderRepeat.WEEKLY -> {
                    Spacer(modifier = Modifier.height(8.dp))
                    // The callback gets the tapped day's Int. Because weekDays is a Set, the plus
                    // branch can never create a duplicate, and tapping twice returns the set to
                    // its earlier contents.
                    WeekdayPicker(
                        weekDays.value,
                        { day: Int ->
                            // Toggle the tapped weekday in the selection
                            weekDays.value =
                                if (weekDays.value.contains(
                                        day
                                    )
                                ) {
                                    // Set.minus returns a new set rather than changing the old
                                    // one. Assigning a new value is what makes the state notice
                                    // the change and recompose.
                                    weekDays.value.minus(day)
                                } else {
                                    weekDays.value.plus(day)
                                }
                        },
                    )
                }

                repeat.value === ReminderRepeat.DATES -> {
                    Spacer(modifier = Modifier.height(8.dp))
                    // For a non-empty list the text gives the count and then every entry joined by
                    // 、. For example, two entries a and b produce "已选 2 天：a、b". The entries appear
                    // in stored order, not sorted order.
                    val summary: String =
                        if (dates.value.isEmpty()) {
                            "还没有选择日期"
                        } else {
                            "已选 " + dates.value
                                .size + " 天：" + dates.value
                                .joinToString("、")
                        }
                    Text(
                        text = summary,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Only raises the showCalendar flag. This class never adds to dates
                        // itself, so new entries must come from whatever reacts to that flag.
                        Button(
                            onClick = { showCalendar.value = true },
                        ) {
                            Text(text = "选择日期")
                        }
                        // The clear button appears only when there is something to clear. Clicking
                        // it replaces the list with an empty one, which brings the empty-state
                        // summary back.
                        if (dates.value.isNotEmpty()) {
                            TextButton(
                                onClick = {
                                    dates.value =
                                        emptyList()
                                },
                            ) {
                                Text(text = "清空")
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(18.dp))
            Text(
                text = tr("时间"),
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Same single-choice pattern as the repeat chips. Switching mode keeps both the
                // times list and the interval settings, so neither is lost when the user switches
                // back.
                FilterChip(
                    selected = mode.value == ReminderMode.TIMES,
                    onClick = { mode.value = ReminderMode.TIMES },
                    label = { Text(text = "固定时间") },
                )
                FilterChip(
                    selected = mode.value == ReminderMode.INTERVAL,
                    onClick = { mode.value = ReminderMode.INTERVAL },
                    label = { Text(text = "间隔") },
                )
            }
            if (mode.value == ReminderMode.TIMES) {
                Spacer(modifier = Modifier.height(8.dp))
                // With no time points the row of chips is replaced by a hint, so the horizontal
                // scroll row is only built when there is at least one entry.
                if (times.value.isEmpty()) {
                    Text(
                        text = tr("还没有时间点"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // The row scrolls sideways so any number of time chips fits on one line
                    // without wrapping.
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Every chip is drawn as selected and acts as a remove button. List.minus
                        // drops only the first entry equal to t, so if the same string appears
                        // twice, one tap removes one copy.
                        times.value.forEach { t: String ->
                            InputChip(
                                selected = true,
                                onClick = {
                                    times.value =
                                        times.value
                                            .minus(t)
                                },
                                label = {
                                    Text(text = t)
                                },
                                trailingIcon = {
                                    Icon(imageVector = Icons.Filled.Close, contentDescription = null)
                                },
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(6.dp))
                // Only raises showTimePicker. Adding to times happens outside this class.
                OutlinedButton(
                    onClick = { showTimePicker.value = true },
                ) {
                    Text(text = "添加时间")
                }
            } else {
                Spacer(modifier = Modifier.height(8.dp))
                // Shows the current interval with its unit label, which is minutes for any unit
                // other than HOUR. For example, value 30 with MINUTE reads "每隔 30 分钟".
                Text(
                    text = "每隔 " + intervalValue.value + " " + (if (intervalUnit.value == IntervalUnit.HOUR) {
                        "小时"
                    } else {
                        "分钟"
                    }),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The slider works in Float, while the state holds an Int. Each move is rounded to
                // the nearest whole number and held at 1 or above, so the stored value is always a
                // whole number of units.
                Slider(
                    value = intervalValue.value.toFloat(),
                    onValueChange = { v: Float ->
                        intervalValue.value =
                            v.roundToInt().coerceAtLeast(1)
                    },
                    valueRange = 1f..(if (intervalUnit.value == IntervalUnit.HOUR) {
                        // For hours the range is 1 to 24. With 22 steps, the slider has 22 inner
                        // stops plus the two ends, which gives exactly the 24 whole values from 1
                        // to 24.
                        24f
                    } else {
                        120f
                    }),
                    // One step per whole unit between the range ends
                    steps = (if (intervalUnit.value == IntervalUnit.HOUR) {
                        22
                    } else {
                        // For minutes, 118 inner stops plus the two ends give the 120 whole values
                        // from 1 to 120.
                        118
                    }),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Clamps the value to the new unit's range along with the unit change. The
                    // value keeps its number and only the unit changes, so 5 hours becomes 5
                    // minutes rather than 300.
                    FilterChip(
                        selected = intervalUnit.value == IntervalUnit.MINUTE,
                        onClick = {
                            intervalUnit.value =
                                IntervalUnit.MINUTE
                            intervalValue.value =
                                intervalValue
                                    .value.coerceIn(
                                        1,
                                        120
                                    )
                        },
                        label = { Text(text = "分钟") },
                    )
                    // Switching to hours clamps into 1 to 24 so the value fits the smaller slider
                    // range. For example, 90 minutes becomes 24 hours, and that smaller value is
                    // kept if the user switches back to minutes.
                    FilterChip(
                        selected = intervalUnit.value == IntervalUnit.HOUR,
                        onClick = {
                            intervalUnit.value =
                                IntervalUnit.HOUR
                            intervalValue.value =
                                intervalValue
                                    .value.coerceIn(
                                        1,
                                        24
                                    )
                        },
                        label = { Text(text = "小时") },
                    )
                    // The weighted spacer takes up all the leftover width, which pushes the
                    // start-time button to the far end of the row.
                    Spacer(modifier = Modifier.weight(1f))
                    // Shows the stored startTime string as it is and only raises showStartPicker.
                    // The new value has to be written into startTime from elsewhere.
                    OutlinedButton(
                        onClick = { showStartPicker.value = true },
                    ) {
                        Text(
                            text = "首次 " + startTime.value,
                        )
                    }
                }
            }
            // The message stays on screen until the next save press rewrites the error state, even
            // if the user fixes the problem in between.
            if (error.value != null) {
                Spacer(modifier = Modifier.height(10.dp))
                // The value is read a second time with !! because a MutableState property is not
                // smart-cast after the null check above.
                Text(
                    text = error.value!!,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Spacer(modifier = Modifier.height(18.dp))
            // The checks run top to bottom and the first match wins. So a blank category is
            // reported even when other parts are also incomplete, and only one message shows at a
            // time.
            Button(
                onClick = {
                    // Validate the form; only save when there is no error
                    error.value = when {
                        // isBlank treats a category of only spaces as empty. That matches the trim
                        // applied when saving, so a saved template never has an empty category.
                        category.value.isBlank() ->
                            "请填写提示类型"
                        // Each repeat check only fires for its own repeat mode. A weekly template
                        // ignores an empty dates list, and DAILY needs no day selection at all.
                        repeat.value == ReminderRepeat.WEEKLY &&
                            weekDays.value.isEmpty() ->
                            "请至少选择一天"
                        repeat.value == ReminderRepeat.DATES &&
                            dates.value.isEmpty() ->
                            "请至少选择一天日期"
                        mode.value == ReminderMode.TIMES &&
                            times.value.isEmpty() ->
                            "请至少添加一个时间点"
                        // The slider handler never stores a value below 1, so this check only
                        // catches a zero or negative value that was already in intervalValue
                        // before the slider was touched.
                        mode.value == ReminderMode.INTERVAL &&
                            intervalValue.value <= 0 ->
                            "间隔必须大于 0"
                        else -> null
                    }
                    if (error.value == null) {
                        // Builds the result with copy, so any fields of initial not listed here
                        // keep their original values. weekDays goes from a Set to a sorted List.
                        // dates and times use sorted, which orders the strings by text, so the
                        // order is chronological only when every entry has the same fixed-width
                        // format. The interval is held at 1 or above once more.
                        onSave(
                            initial.copy(
                                category = category.value.trim(),
                                repeat = repeat.value,
                                weekDays = weekDays.value.sorted(),
                                dates = dates.value.sorted(),
                                mode = mode.value,
                                times = times.value.sorted(),
                                intervalValue = intervalValue.value
                                    .coerceAtLeast(1),
                                intervalUnit = intervalUnit.value,
                                startTime = startTime.value,
                            )
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(text = "保存")
            }
        }
    }
}
