/*
 * Immutable record of one calendar: its id, name, and account name and type.
 */
package com.example.markdownnotes.reminder

data class CalendarInfo(
    val id: Long,
    val name: String,
    val accountName: String,
    val accountType: String,
)
