/*
 * Checks the ColorScheme that MarkdownNotesTheme gives each ThemeMode, and how the CUSTOM mode
 * reads CSS custom properties saved through CustomThemeStore. schemes() sets content once, then
 * switches the Compose-state mode for each requested mode and captures MaterialTheme.colorScheme
 * after idling. Saving to the store re-themes the running composition, which the second test reads
 * straight from scheme. After each test the store is reset to an empty name and empty CSS.
 */
package com.example.markdownnotes.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import com.example.markdownnotes.createHostedComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    @get:Rule
    val compose = createHostedComposeRule()

    /**
     * Compose state, so assigning a mode recomposes the content already set instead of needing
     * another setContent.
     */
    private var mode by mutableStateOf(ThemeMode.SYSTEM)
    private var scheme: ColorScheme? = null

    /** The scheme that MarkdownNotesTheme gives each mode, switched within one composition. */
    private fun schemes(vararg modes: ThemeMode): Map<ThemeMode, ColorScheme> {
        compose.setContent { MarkdownNotesTheme(themeMode = mode) { scheme = MaterialTheme.colorScheme } }
        return modes.associateWith {
            mode = it
            compose.waitForIdle()
            // Safe to force after waitForIdle, because the content lambda has run and written the
            // scheme for the current mode.
            scheme!!
        }
    }

    @After
    fun clearCss() {
        CustomThemeStore.save(compose.activity, "", "")
        compose.waitForIdle()
    }

    @Test
    fun everyModeYieldsItsScheme() {
        CustomThemeStore.save(compose.activity, "", "")
        val s = schemes(*ThemeMode.entries.toTypedArray())
        // In this test configuration SYSTEM resolves to a light background.
        assertTrue(s.getValue(ThemeMode.SYSTEM).background.luminance() > 0.5f)
        assertTrue(s.getValue(ThemeMode.LIGHT).background.luminance() > 0.5f)
        assertTrue(s.getValue(ThemeMode.DARK).background.luminance() < 0.5f)
        assertEquals(Color.Black, s.getValue(ThemeMode.TRUE_DARK).background)
        assertEquals(Color(0xFFE8F5E9), s.getValue(ThemeMode.EYE_GREEN).background)
        assertEquals(Color(0xFF2E7D32), s.getValue(ThemeMode.EYE_GREEN).primary)
        assertEquals(Color(0xFFFFF8E1), s.getValue(ThemeMode.EYE_YELLOW).background)
        // CUSTOM without CSS falls back to the true-dark scheme.
        assertEquals(s.getValue(ThemeMode.TRUE_DARK), s.getValue(ThemeMode.CUSTOM))
    }

    @Test
    fun customTakesCssVariablesAndFallsBack() {
        val context = compose.activity
        // Property names match case-insensitively ("--Background"). The three-digit "#fff" given
        // for --on-surface is not read.
        CustomThemeStore.save(context, "Sand", ":root { --Background: #FFF8E1; --primary: #123456; --on-surface:#fff; }")
        val light = schemes(ThemeMode.CUSTOM).getValue(ThemeMode.CUSTOM)
        assertEquals(Color(0xFFFFF8E1), light.background)
        assertEquals(Color(0xFF123456), light.primary)
        // Shorthand colours are not read: the role keeps the light default, as do roles left out.
        assertEquals(lightColorScheme().onSurface, light.onSurface)
        assertEquals(lightColorScheme().secondary, light.secondary)
        // onPrimary is not the light default here; against the dark #123456 it is white.
        assertEquals(Color.White, light.onPrimary)

        // Saving re-themes at once; without --background the scheme is dark.
        CustomThemeStore.save(context, "Ink", "--primary: #80FF0000")
        compose.waitForIdle()
        val dark = scheme!!
        // A dark custom scheme uses this near-black background, not darkColorScheme's own.
        assertEquals(Color(0xFF101010), dark.background)
        assertEquals(Color(0x80FF0000), dark.primary)
        assertEquals(darkColorScheme().surface, dark.surface)
        // Against the semi-transparent red primary, onPrimary is black.
        assertEquals(Color.Black, dark.onPrimary)
    }
}
