/*
 * Keeps reminder templates, and the prompts that point at them, as two JSON arrays in private
 * shared preferences. Each array is read in full and rewritten in full on every change. Every read
 * first calls migrateIfNeeded, so the first access on an instance may split the older single list
 * into templates and prompts. Writes load the list, replace or append by id, then persist the
 * whole array. Prompts refer to templates by templateId, and deleting a template also removes its
 * prompts.
 */
package com.example.markdownnotes.reminder

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.util.UUID

class ReminderStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("reminder_configs_v2", Context.MODE_PRIVATE)
    private val legacyPrefs: SharedPreferences = context.applicationContext.getSharedPreferences("reminder_configs", Context.MODE_PRIVATE)

    /**
     * This is set before the migration work starts, so migration is attempted at most once per
     * instance, even when the legacy list is missing or yields nothing.
     */
    private var migrated = false

    fun templates(): List<ReminderTemplate> {
        migrateIfNeeded()
        val json = prefs.getString("templates", null) ?: return emptyList()
        // A stored value that is not a JSON array yields an empty list. Single entries that are
        // not objects, or that fromJson maps to null, are skipped rather than failing the whole
        // read.
        return runCatching {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { ReminderTemplate.fromJson(it) }
            }
        }.getOrElse { emptyList() }
    }

    fun prompts(): List<ReminderPrompt> {
        migrateIfNeeded()
        val json = prefs.getString("prompts", null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { ReminderPrompt.fromJson(it) }
            }
        }.getOrElse { emptyList() }
    }

    fun getTemplate(id: String): ReminderTemplate? =
        templates().find { it.id == id }

    fun getPrompt(id: String): ReminderPrompt? =
        prompts().find { it.id == id }

    fun promptsUsing(templateId: String): List<ReminderPrompt> =
        prompts().filter { it.templateId == templateId }

    /**
     * A template whose id matches an existing one replaces it in place and keeps its position;
     * otherwise it is appended at the end.
     */
    fun saveTemplate(template: ReminderTemplate) {
        val list = templates().toMutableList()
        val index = list.indexOfFirst { it.id == template.id }
        if (index >= 0) list[index] = template else list.add(template)
        persistTemplates(list)
    }

    fun deleteTemplate(templateId: String) {
        // Each persist call rereads storage first, so the template list is written before the
        // prompt list is loaded and filtered.
        persistTemplates(templates().filterNot { it.id == templateId })
        persistPrompts(prompts().filterNot { it.templateId == templateId })
    }

    fun savePrompt(prompt: ReminderPrompt) {
        val list = prompts().toMutableList()
        val index = list.indexOfFirst { it.id == prompt.id }
        if (index >= 0) list[index] = prompt else list.add(prompt)
        persistPrompts(list)
    }

    fun deletePrompt(promptId: String) {
        persistPrompts(prompts().filterNot { it.id == promptId })
    }

    /**
     * An unknown id is ignored; otherwise the copied prompt goes through savePrompt and keeps its
     * position in the list.
     */
    fun setPromptEnabled(promptId: String, enabled: Boolean) {
        val prompt = getPrompt(promptId) ?: return
        savePrompt(prompt.copy(enabled = enabled))
    }

    private fun persistTemplates(items: List<ReminderTemplate>) {
        val arr = JSONArray()
        items.forEach { arr.put(it.toJson()) }
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so the next read sees the new list.
        prefs.edit().putString("templates", arr.toString()).apply()
    }

    private fun persistPrompts(items: List<ReminderPrompt>) {
        val arr = JSONArray()
        items.forEach { arr.put(it.toJson()) }
        prefs.edit().putString("prompts", arr.toString()).apply()
    }

    // One-time split of the legacy combined reminder list into templates and prompts.
    private fun migrateIfNeeded() {
        if (migrated) return
        migrated = true
        // If either key already exists, migration is skipped, so legacy data never overwrites
        // entries saved in the new store.
        if (prefs.contains("templates") || prefs.contains("prompts")) return
        val legacyJson = legacyPrefs.getString("items", null) ?: return
        val templates = mutableListOf<ReminderTemplate>()
        val prompts = mutableListOf<ReminderPrompt>()
        runCatching {
            val arr = JSONArray(legacyJson)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // Each legacy object becomes one template with a fresh random id and one prompt
                // linked to it, so three legacy entries give three templates and three prompts.
                val templateId = UUID.randomUUID().toString()
                val category = obj.optString("category", "提示").ifBlank { "提示" }
                // A missing or unknown enum name falls back to the default instead of dropping the
                // entry.
                val repeat = runCatching { ReminderRepeat.valueOf(obj.optString("repeat", ReminderRepeat.DAILY.name)) }.getOrDefault(ReminderRepeat.DAILY)
                val weekDays = obj.optJSONArray("weekDays")?.toIntList() ?: emptyList()
                val dates = obj.optJSONArray("dates")?.toStringList() ?: emptyList()
                val mode = runCatching { ReminderMode.valueOf(obj.optString("mode", ReminderMode.TIMES.name)) }.getOrDefault(ReminderMode.TIMES)
                val times = obj.optJSONArray("times")?.toStringList() ?: emptyList()
                // Stored values of zero or below are raised to 1, so -3 becomes 1.
                val intervalValue = obj.optInt("intervalValue", 2).coerceAtLeast(1)
                val intervalUnit = runCatching { IntervalUnit.valueOf(obj.optString("intervalUnit", IntervalUnit.HOUR.name)) }.getOrDefault(IntervalUnit.HOUR)
                val startTime = obj.optString("startTime", "09:00")
                val templateItem = ReminderTemplate(
                    id = templateId,
                    category = category,
                    repeat = repeat,
                    weekDays = weekDays,
                    dates = dates,
                    mode = mode,
                    times = times.ifEmpty { listOf("09:00") },
                    intervalValue = intervalValue,
                    intervalUnit = intervalUnit,
                    startTime = startTime
                )
                templates.add(templateItem)
                prompts.add(ReminderPrompt(
                    templateId = templateItem.id,
                    content = obj.optString("content", "提醒"),
                    enabled = obj.optBoolean("enabled", true)
                ))
            }
        }
        // Nothing is written when no entry converted, so a later instance checks the legacy list
        // again.
        if (templates.isNotEmpty()) {
            persistTemplates(templates)
            persistPrompts(prompts)
        }
    }
}
