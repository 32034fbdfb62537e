/*
 * Names the to-do screen's two tabs, PROMPTS and CONFIGS.
 */
package com.example.markdownnotes.ui

internal enum class TodoTab { PROMPTS, CONFIGS }
