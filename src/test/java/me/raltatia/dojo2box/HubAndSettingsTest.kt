package me.raltatia.dojo2box

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2box.ui.RootTags
import me.raltatia.dojo2box.ui.hub.HubTags
import me.raltatia.dojo2box.ui.hub.HubViewModel
import me.raltatia.dojo2box.ui.settings.SettingsTags
import me.raltatia.dojo2core.kernel.state.MotionLevel
import me.raltatia.dojo2core.kernel.state.UiState
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 2, 3 and 4: the Hub's status, Settings and the Debug Log. */
@RunWith(AndroidJUnit4::class)
class HubAndSettingsTest {
    @get:Rule val rule = MainThreadComposeRule()
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    @Test fun hubShowsServerCountsAndItsCardsOpenTheirScreens() {
        server.routes("GET ${API}status" to { r -> if (r.getHeader("X-API-Key") == KEY) json(STATUS_BODY) else json("{}", 401) })
        configure(server)
        launch().use {
            rule.waitForText("3 ready for review")
            rule.onNodeWithTag(HubTags.REVIEW_BADGE, useUnmergedTree = true).assertExists()
            rule.onNodeWithText("3", useUnmergedTree = true).assertExists()
            rule.onNodeWithTag(HubTags.CAPTURE_CARD).performClick()
            rule.onNodeWithText("Add page").assertExists()
        }
    }

    @Test fun hubWithoutServerSaysNotConfigured() {
        launch().use { rule.onNodeWithText("Server not configured").assertExists() }
    }

    @Test fun busyServerShowsErrorHonouringRetryAfterThenRetries() {
        var busy = true
        server.routes(
            "GET ${API}status" to { _ ->
                if (busy) MockResponse().setResponseCode(503).setHeader("Retry-After", "7") else json(STATUS_BODY)
            },
        )
        configure(server)
        launch().use { scenario ->
            rule.waitForText("Server busy")
            rule.onNodeWithText("HTTP 503").assertExists()
            scenario.onActivity { activity ->
                val state = ViewModelProvider(activity)[HubViewModel::class.java].uiState.value
                assertEquals(7, (state as UiState.Error).retryAfterSec)
            }
            busy = false
            rule.mainClock.advanceTimeBy(8_000)
            rule.onNodeWithText("Retry").assertIsEnabled().performClick()
            rule.waitForText("3 ready for review")
        }
    }

    @Test fun unreachableServerExplainsWhatToCheckAndIsLogged() {
        server.start()
        configure(server)
        server.shutdown()
        launch().use {
            rule.waitForText("Could not reach the server", substring = true)
            // Job 4: the Debug Log shows the failure; back returns to Settings.
            rule.onNodeWithTag(HubTags.SETTINGS_ACTION).performClick()
            rule.onNodeWithTag(RootTags.DEBUG_LOG_ACTION).performClick()
            rule.waitForText("E/HubViewModel: Load failed", substring = true)
            rule.onNodeWithTag(RootTags.BACK).performClick()
            rule.onNodeWithTag(SettingsTags.SAVE).assertExists()
        }
    }

    @Test fun settingsAreValidatedSavedAndReloaded() {
        launch().use {
            rule.onNodeWithTag(HubTags.SETTINGS_ACTION).performClick()
            val url = rule.onNode(hasSetTextAction() and hasText("Server URL"))
            url.performTextReplacement("  ")
            rule.onNodeWithTag(SettingsTags.SAVE).performClick()
            rule.onNodeWithText("Server URL is required").assertExists()
            url.performTextReplacement("ftp://box.example")
            rule.onNodeWithTag(SettingsTags.SAVE).performClick()
            rule.onNodeWithText("Server URL must start with http:// or https://").assertExists()

            url.performTextReplacement("https://box.example")
            rule.onNode(hasSetTextAction() and hasText("API key")).performTextReplacement("secret-key")
            rule.onNode(hasText("secret-key")).assertDoesNotExist()
            rule.onNodeWithContentDescription("Show API key").performClick()
            rule.onNode(hasText("secret-key")).assertExists()
            rule.onNode(hasSetTextAction() and hasText("Default destination folder")).performTextReplacement("30_Notes")
            rule.onNodeWithText("Reduced").performClick()
            rule.onNodeWithTag(SettingsTags.SAVE).performClick()
            rule.waitForText("Settings saved")
        }
        val saved = runBlocking { app().container.settingsStore.settings.first() }
        assertEquals(listOf("https://box.example", "secret-key", "30_Notes", MotionLevel.REDUCED),
            listOf(saved.serverUrl, saved.apiKey, saved.defaultDestinationFolder, saved.motionLevel))
        launch().use {
            rule.onNodeWithTag(HubTags.SETTINGS_ACTION).performClick()
            rule.onNode(hasSetTextAction() and hasText("https://box.example")).assertExists()
            rule.onNode(hasSetTextAction() and hasText("30_Notes")).assertExists()
        }
    }
}
