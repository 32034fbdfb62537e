/*
 * Shows an icon button that flips the hosting activity between portrait and landscape by
 * requesting the opposite of the current configuration orientation. The context is first unwrapped
 * to its Activity, and if none is found the tap does nothing.
 */
package com.example.markdownnotes.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.pm.ActivityInfo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import com.example.markdownnotes.R

@Composable
fun OrientationToggleButton() {
    val context = LocalContext.current
    // Reading LocalConfiguration makes the button recompose after rotation, so its content
    // description stays current.
    val isLandscape = LocalConfiguration.current.orientation ==
        Configuration.ORIENTATION_LANDSCAPE

    IconButton(onClick = { toggleOrientation(context) }) {
        Icon(
            painter = painterResource(R.drawable.ic_screen_rotation),
            contentDescription = if (isLandscape) "切换到竖屏" else "切换到横屏",
        )
    }
}

fun isLandscapeContext(context: Context): Boolean =
    context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * Sets a fixed requested orientation, so after a tap the activity stays in that orientation
 * instead of following the sensor.
 */
fun toggleOrientation(context: Context) {
    val activity = context.findActivity() ?: return
    activity.requestedOrientation = if (isLandscapeContext(context)) {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    } else {
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }
}

/**
 * Follows the baseContext chain of wrappers until it reaches an Activity. Returns null when the
 * chain ends at a non-wrapper context.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
