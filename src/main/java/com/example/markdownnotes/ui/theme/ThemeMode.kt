/*
 * The theme choices a user can pick; label holds each choice's display text.
 */
package com.example.markdownnotes.ui.theme

enum class ThemeMode(val label: String) {
    SYSTEM("跟随系统"),
    LIGHT("浅色"),
    DARK("深色"),
    TRUE_DARK("暗色"),
    EYE_GREEN("护眼绿"),
    EYE_YELLOW("护眼黄"),
    CUSTOM("自定义 CSS")
}
