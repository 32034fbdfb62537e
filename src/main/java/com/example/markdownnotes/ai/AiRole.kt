package com.example.markdownnotes.ai

/** Who wrote a chat message; [wire] is the role name in the OpenAI-compatible protocol. */
enum class AiRole(val wire: String) {
    USER("user"),
    ASSISTANT("assistant"),
    TOOL("tool"),
    SYSTEM("system"),
}
