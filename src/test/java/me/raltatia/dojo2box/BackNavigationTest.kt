package me.raltatia.dojo2box

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import me.raltatia.dojo2box.ui.RootTags
import me.raltatia.dojo2box.ui.capture.CaptureViewModel
import me.raltatia.dojo2box.ui.hub.HubTags
import me.raltatia.dojo2box.ui.settings.SettingsTags
import me.raltatia.dojo2box.widget.DeepLinks
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 12: system back on each screen goes where backDestination() says; the Hub lets it through. */
@RunWith(AndroidJUnit4::class)
class BackNavigationTest {
    @get:Rule val rule = MainThreadComposeRule()

    private fun ActivityScenario<MainActivity>.back() {
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    @Test fun systemBackWalksBackThroughTheScreens() {
        launch(DeepLinks.captureIntent(app())).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[CaptureViewModel::class.java].addPage(page()) }
            rule.onNodeWithContentDescription("Edit page 1").performClick()
            scenario.back()
            rule.onNodeWithText("Send").performClick()
            rule.onNodeWithText("Send (1 pages)").assertExists()
            scenario.back()
            rule.onNodeWithText("Capture (1 pages)").assertExists()
            scenario.back()
            rule.onNodeWithTag(HubTags.REVIEW_CARD).assertDoesNotExist()
            rule.onNodeWithTag(HubTags.SETTINGS_ACTION).performClick()
            rule.onNodeWithTag(RootTags.DEBUG_LOG_ACTION).performClick()
            scenario.back()
            rule.onNodeWithTag(SettingsTags.SAVE).assertExists()
            scenario.back()
            rule.onNodeWithTag(HubTags.HUB).assertExists()
            var finishing = false
            scenario.onActivity {
                it.onBackPressedDispatcher.onBackPressed()
                finishing = it.isFinishing
            }
            assertTrue(finishing)
        }
    }

    @Test fun reviewScreensGoBackTowardsTheHub() {
        launch(DeepLinks.reviewIntent(app())).use { scenario ->
            rule.onNodeWithText("Server not configured").assertExists()
            scenario.back()
            rule.onNodeWithTag(HubTags.HUB).assertExists()
        }
    }
}
