/*
 * Immutable record of one calendar event, tied to its calendar through calendarId.
 */
package com.example.markdownnotes.reminder

data class CalendarEventInfo(
    val id: Long,
    val calendarId: Long,
    val title: String,
    val description: String,
    val start: Long,
    val end: Long,
)
