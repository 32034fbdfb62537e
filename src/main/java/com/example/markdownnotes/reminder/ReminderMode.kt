/*
 * Chooses whether a reminder fires at listed clock times or repeats every interval from a start
 * time.
 */
package com.example.markdownnotes.reminder

enum class ReminderMode { TIMES, INTERVAL }
