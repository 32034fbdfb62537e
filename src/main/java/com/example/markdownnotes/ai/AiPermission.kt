package com.example.markdownnotes.ai

/**
 * How far the assistant may change notes: AUTO runs every tool, ASK waits for the user's approval
 * before each note-changing tool, READ_ONLY refuses them.
 */
enum class AiPermission {
    AUTO,
    ASK,
    READ_ONLY,
}
