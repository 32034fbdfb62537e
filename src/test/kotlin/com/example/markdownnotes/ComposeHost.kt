/*
 * Test helper: a Compose test rule hosted by androidx's ComponentActivity. The app's manifest does
 * not declare that activity, so the host rule registers it with Robolectric's package manager just
 * before the activity is launched.
 */
package com.example.markdownnotes

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

class ComposeHostRule : TestRule {
    val scenarioRule = ActivityScenarioRule(ComponentActivity::class.java)

    override fun apply(base: Statement, description: Description): Statement {
        val inner = scenarioRule.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<android.app.Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                inner.evaluate()
            }
        }
    }
}

/** Like createComposeRule(), with [AndroidComposeTestRule.activity] for views the test inspects. */
fun createHostedComposeRule() = AndroidComposeTestRule(ComposeHostRule()) { rule ->
    var activity: ComponentActivity? = null
    rule.scenarioRule.scenario.onActivity { activity = it }
    activity!!
}
