package me.raltatia.dojo2box

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start command's host (README): saves the stand-in's URL and API key (system properties
 * dojo2box.url and dojo2box.key) in the app's settings, launches MainActivity as the launcher
 * would and prints what the Hub shows. Not part of the test run.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val rule = MainThreadComposeRule()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<DojoBoxApp>()
        runBlocking {
            app.container.settingsStore.saveServerUrl(System.getProperty("dojo2box.url")!!)
            app.container.settingsStore.saveApiKey(System.getProperty("dojo2box.key")!!)
        }
        ActivityScenario.launch(MainActivity::class.java)
        val shown = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        // The status card: the review counts, an error, or "not configured".
        val statusShown = hasTestTag("hub-review-card") or hasText("Retry", substring = true) or
            hasText("Server not configured")
        rule.waitUntil(15_000) { rule.onAllNodes(statusShown).fetchSemanticsNodes().isNotEmpty() }
        println("==== Dojo2Box Hub ====")
        rule.onAllNodes(shown).fetchSemanticsNodes().forEach { node ->
            println(node.config[SemanticsProperties.Text].joinToString(" ") { it.text })
        }
    }
}
