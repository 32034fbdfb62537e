/*
 * Names two file-private tabs, PROMPTS and CONFIGS, usable only inside this file.
 */
package com.example.markdownnotes.ui

private enum class TodoTab { PROMPTS, CONFIGS }
