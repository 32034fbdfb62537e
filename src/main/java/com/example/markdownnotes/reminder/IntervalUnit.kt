/*
 * The unit of a reminder's repeat interval, with its length in minutes.
 */
package com.example.markdownnotes.reminder

enum class IntervalUnit(val minutes: Int) { MINUTE(1), HOUR(60) }
