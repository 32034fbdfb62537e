/*
 * Lists the repeat modes a reminder can use.
 */
package com.example.markdownnotes.reminder

enum class ReminderRepeat { DAILY, WEEKLY, DATES }
