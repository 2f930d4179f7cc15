package me.raltatia.dojo2box

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import me.raltatia.dojo2box.ui.hub.HubTags
import me.raltatia.dojo2box.widget.DeepLinks
import me.raltatia.dojo2core.platform.shell.MAX_SHARE_BYTES
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Job 1: MainActivity routes each way in to its destination. */
@RunWith(AndroidJUnit4::class)
class LaunchTest {
    @get:Rule val rule = MainThreadComposeRule()
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    @Test fun launcherWidgetAndShareIntentsOpenTheirDestinations() {
        server.routes(
            "GET ${API}status" to { _ -> json(STATUS_BODY) },
            "GET ${API}queue" to { _ -> json("""{"items":[],"total":0}""") },
        )
        configure(server)
        launch().use { rule.onNodeWithTag(HubTags.HUB).assertExists() }
        launch(DeepLinks.captureIntent(app())).use { rule.onNodeWithText("Add page").assertExists() }
        launch(DeepLinks.reviewIntent(app())).use { rule.waitForText("Review (0)") }
        val share = Intent(Intent.ACTION_SEND).setClass(app(), MainActivity::class.java)
            .setType("image/png").putExtra(Intent.EXTRA_STREAM, imageFile("shared.png"))
        launch(share).use {
            rule.waitForText("Page 1")
            rule.onNodeWithText("Capture (1 pages)").assertExists()
        }
    }

    @Test fun unreadableSharedImagesAreSkippedAndReported() {
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app(), MainActivity::class.java)
            .setType("image/*")
            .putParcelableArrayListExtra(
                Intent.EXTRA_STREAM,
                arrayListOf(imageFile("a.png"), Uri.fromFile(File(app().cacheDir, "missing.png")), textFile()),
            )
        launch(share).use {
            rule.waitForText("Capture (1 pages)")
            assertEquals("Some shared images could not be imported", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test fun onlyImageSharesCountAsShares() {
        assertTrue(isImageShareIntent(Intent(Intent.ACTION_SEND).setType("image/jpeg")))
        assertFalse(isImageShareIntent(Intent(Intent.ACTION_SEND).setType("text/plain")))
        assertFalse(isImageShareIntent(Intent(Intent.ACTION_VIEW).setType("image/jpeg")))
        assertEquals(me.raltatia.dojo2box.ui.RootDestination.HUB, routeIntent(Intent("some.other.ACTION")))
        assertEquals(me.raltatia.dojo2box.ui.RootDestination.HUB, routeIntent(null))
        assertTrue(isOversizedShare(MAX_SHARE_BYTES + 1))
        assertFalse(isOversizedShare(MAX_SHARE_BYTES))
    }

    private fun imageFile(name: String): Uri {
        val file = File(app().cacheDir, name)
        file.outputStream().use { page().compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun textFile(): Uri = Uri.fromFile(File(app().cacheDir, "note.png").apply { writeText("not an image") })
}
