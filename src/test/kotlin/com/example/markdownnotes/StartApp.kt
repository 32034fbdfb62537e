/*
 * Starts the app the way its host would, under Robolectric: launches MainActivity with optional
 * launch extras, lets it settle, writes a screenshot and prints the texts on screen. It asserts
 * nothing, and the test command skips it (surefire excludes StartApp*). Run it with
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dextras=open_todo=true
 * where extras is a comma list of MainActivity's launch extras, and -Dscreenshot=FILE sets the
 * PNG (target/start-app.png by default).
 */
package com.example.markdownnotes

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val booleanExtras = setOf("open_todo", "todo_add", "open_sticky", "sticky_add")

    @Test
    fun start() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("extras").orEmpty().split(',').filter { it.contains('=') }.forEach { pair ->
            val (key, value) = pair.split('=', limit = 2).map { it.trim() }
            if (key in booleanExtras) intent.putExtra(key, value.toBoolean()) else intent.putExtra(key, value)
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Let the first composition, the seeding on the IO dispatcher and what follows settle.
            repeat(10) {
                Thread.sleep(200)
                shadowOf(Looper.getMainLooper()).idle()
                compose.waitForIdle()
            }
            val file = File(System.getProperty("screenshot") ?: "target/start-app.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.absoluteFile.parentFile?.mkdirs()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${file.absolutePath}")
            println("Texts on screen:")
            printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) println("  [${it.text}]") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  ($it)") }
        node.children.forEach { printTexts(it) }
    }
}
