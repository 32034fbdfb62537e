package com.example.markdownnotes.ai

/** An AI failure with a message and an optional cause. */
class AiException(message: String, cause: Throwable? = null) : Exception(message, cause)
