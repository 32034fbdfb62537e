/*
 * Maps a ThemeMode to a Material 3 color scheme and wraps the content in MaterialTheme. TRUE_DARK
 * and the two eye-care modes use the fixed schemes below. SYSTEM, LIGHT and DARK use
 * wallpaper-based dynamic colors on Android 12 and later, and the purple palette otherwise. CUSTOM
 * builds its scheme from color variables in the CSS held by CustomThemeStore. Because that CSS is
 * Compose state, saving new CSS re-themes the app without a restart.
 */
package com.example.markdownnotes.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext

/**
 * This is a static composition local. When its provided value changes, the whole subtree under the
 * provider is recomposed, so it fits values that change rarely.
 */
val LocalCustomCss = staticCompositionLocalOf { "" }

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

/**
 * Near-black scheme with grey accents. It is also the fallback when CUSTOM CSS yields no usable
 * scheme.
 */
private val TrueDarkColorScheme = darkColorScheme(
    primary = Color(0xFFE6E6E6),
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF2A2A2A),
    onPrimaryContainer = Color(0xFFF5F5F5),
    secondary = Color(0xFFBDBDBD),
    tertiary = Color(0xFFD6D6D6),
    background = Color.Black,
    onBackground = Color(0xFFEDEDED),
    surface = Color(0xFF0B0B0B),
    onSurface = Color(0xFFEDEDED),
    surfaceVariant = Color(0xFF1A1A1A),
    onSurfaceVariant = Color(0xFFB8B8B8),
    outline = Color(0xFF5C5C5C),
    outlineVariant = Color(0xFF2E2E2E)
)

/**
 * Green light scheme that also sets background, surface and their on-colors, so the whole screen
 * is tinted and not just the accents.
 */
private val EyeGreenColorScheme = lightColorScheme(
    primary = Color(0xFF2E7D32),       // 深草绿
    onPrimary = Color.White,
    primaryContainer = Color(0xFFC8E6C9),
    onPrimaryContainer = Color(0xFF1B3A1B),
    secondary = Color(0xFF558B2F),
    tertiary = Color(0xFF00695C),
    background = Color(0xFFE8F5E9),    // 淡绿
    onBackground = Color(0xFF1B3A1B),
    surface = Color(0xFFF1F8E9),       // 浅薄荷
    onSurface = Color(0xFF1B3A1B),
    surfaceVariant = Color(0xFFDCEDC8),// 柔绿灰
    onSurfaceVariant = Color(0xFF3E5A3E),
    outline = Color(0xFF7A9A7A),
    outlineVariant = Color(0xFFC5DCC5)
)

/**
 * Warm yellow counterpart of the green scheme, with dark brown on-colors over cream backgrounds.
 */
private val EyeYellowColorScheme = lightColorScheme(
    primary = Color(0xFF8D6E63),       // 暖棕
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE0B2),
    onPrimaryContainer = Color(0xFF3E2723),
    secondary = Color(0xFFF57F17),
    tertiary = Color(0xFF6D4C41),
    background = Color(0xFFFFF8E1),    // 暖米
    onBackground = Color(0xFF3E2723),
    surface = Color(0xFFFFFDE7),       // 温润奶黄
    onSurface = Color(0xFF3E2723),
    surfaceVariant = Color(0xFFFFECB3),// 柔黄灰
    onSurfaceVariant = Color(0xFF5D4037),
    outline = Color(0xFFA1887F),
    outlineVariant = Color(0xFFE6D5A8)
)

@Composable
fun MarkdownNotesTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // The CSS is parsed only in CUSTOM mode. Reading CustomThemeStore.css here subscribes this
    // composable, so a save re-parses it. Blank CSS, or CSS without variables, gives null.
    val customScheme = if (themeMode == ThemeMode.CUSTOM) buildCustomColorScheme(CustomThemeStore.css) else null
    val darkTheme = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK, ThemeMode.TRUE_DARK -> true
        ThemeMode.EYE_GREEN, ThemeMode.EYE_YELLOW -> false
        // The theme counts as dark when the parsed background's luminance is below 0.5; for
        // example #FFF8E1 is light and #101010 is dark. A null scheme counts as luminance 0, which
        // is dark and matches the TrueDark fallback.
        ThemeMode.CUSTOM -> (customScheme?.background?.luminance() ?: 0f) < 0.5f
    }

    // Branch order matters. The fixed modes match first, so darkTheme only affects SYSTEM, LIGHT
    // and DARK, and dynamicColor is ignored in every other mode.
    val colorScheme = when {
        themeMode == ThemeMode.TRUE_DARK -> TrueDarkColorScheme
        themeMode == ThemeMode.EYE_GREEN -> EyeGreenColorScheme
        themeMode == ThemeMode.EYE_YELLOW -> EyeYellowColorScheme
        themeMode == ThemeMode.CUSTOM -> customScheme ?: TrueDarkColorScheme
        // The dynamic color APIs exist from API 31 (S). Older devices, and dynamicColor = false,
        // fall through to the purple schemes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}

// 从 CSS 自定义属性（--name: #hex）构建配色，无可用变量时返回 null
private fun buildCustomColorScheme(css: String): ColorScheme? {
    if (css.isBlank()) return null
    // Matches declarations such as --on-primary: #FF1B3A1B. Names are lower-cased, so --Primary
    // and --primary become one key, and when a name repeats, associate keeps the last value. A
    // value needs 6 to 8 hex digits, so #fff shorthand and rgb() values are never captured.
    val vars = Regex("""--([a-zA-Z0-9_-]+)\s*:\s*(#[0-9a-fA-F]{6,8})""")
        .findAll(css)
        .associate { match -> match.groupValues[1].lowercase() to match.groupValues[2] }
    if (vars.isEmpty()) return null

    // Resolves one color role. A missing variable uses the fallback. If parseColor throws, for
    // example on a 7-digit value that the regex accepts, the error is caught and the fallback is
    // used too. An 8-digit value is read as #AARRGGBB.
    fun color(name: String, fallback: Color): Color {
        val raw = vars[name] ?: return fallback
        return runCatching { Color(android.graphics.Color.parseColor(raw)) }.getOrDefault(fallback)
    }

    // The background decides light versus dark. Without --background it defaults to near-black, so
    // CSS that sets only --primary yields a dark scheme.
    val bg = color("background", Color(0xFF101010))
    val isDark = bg.luminance() < 0.5f
    // The Material default scheme of the same brightness supplies every role the CSS leaves out.
    val base = if (isDark) darkColorScheme() else lightColorScheme()

    // Both branches read the same variable names. Only onPrimary's fallback differs: black on dark
    // and white on light, rather than the value from base. Roles not listed, such as error, keep
    // the Material defaults.
    return if (isDark) darkColorScheme(
        primary = color("primary", base.primary),
        onPrimary = color("on-primary", Color.Black),
        primaryContainer = color("primary-container", base.primaryContainer),
        onPrimaryContainer = color("on-primary-container", base.onPrimaryContainer),
        secondary = color("secondary", base.secondary),
        tertiary = color("tertiary", base.tertiary),
        background = bg,
        onBackground = color("on-background", base.onBackground),
        surface = color("surface", base.surface),
        onSurface = color("on-surface", base.onSurface),
        surfaceVariant = color("surface-variant", base.surfaceVariant),
        onSurfaceVariant = color("on-surface-variant", base.onSurfaceVariant),
        outline = color("outline", base.outline),
        outlineVariant = color("outline-variant", base.outlineVariant)
    ) else lightColorScheme(
        primary = color("primary", base.primary),
        onPrimary = color("on-primary", Color.White),
        primaryContainer = color("primary-container", base.primaryContainer),
        onPrimaryContainer = color("on-primary-container", base.onPrimaryContainer),
        secondary = color("secondary", base.secondary),
        tertiary = color("tertiary", base.tertiary),
        background = bg,
        onBackground = color("on-background", base.onBackground),
        surface = color("surface", base.surface),
        onSurface = color("on-surface", base.onSurface),
        surfaceVariant = color("surface-variant", base.surfaceVariant),
        onSurfaceVariant = color("on-surface-variant", base.onSurfaceVariant),
        outline = color("outline", base.outline),
        outlineVariant = color("outline-variant", base.outlineVariant)
    )
}
