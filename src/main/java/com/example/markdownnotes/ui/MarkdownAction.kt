/*
 * The formatting toolbar's actions in toolbar order, each with the icon and the label its button
 * shows. applyMarkdownAction maps each one to its text edit; IMAGE and TABLE open the image picker
 * and the table editor instead.
 */
package com.example.markdownnotes.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Create
import androidx.compose.material.icons.outlined.Star
import androidx.compose.ui.graphics.vector.ImageVector

enum class MarkdownAction(val icon: ImageVector, val label: String) {
    HEADING1(Icons.Filled.Star, "标题1"),
    HEADING2(Icons.Outlined.Star, "标题2"),
    BOLD(Icons.Filled.Create, "粗体"),
    ITALIC(Icons.Outlined.Create, "斜体"),
    STRIKE(Icons.Filled.Clear, "删除线"),
    CODE(Icons.Filled.Build, "代码"),
    CODE_BLOCK(Icons.Outlined.Build, "代码块"),
    QUOTE(Icons.Filled.Info, "引用"),
    BULLET(Icons.AutoMirrored.Filled.List, "列表"),
    NUMBERED(Icons.Filled.Menu, "编号"),
    CHECK(Icons.Filled.CheckCircle, "待办"),
    DIVIDER(Icons.Filled.ArrowDropDown, "分隔线"),
    LINK(Icons.Filled.Share, "链接"),
    IMAGE(Icons.Filled.AccountBox, "图片"),
    TABLE(Icons.Filled.DateRange, "表格"),
}
