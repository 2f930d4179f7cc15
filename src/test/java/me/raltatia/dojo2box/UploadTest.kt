/*
 * Drives the capture-to-canvas-to-send flow under Robolectric against a MockWebServer that answers
 * status and upload requests. The uploadCode field sets the upload response code. Both the route
 * lambda and sendOnePage read it, so a test changes it to switch between success and failure.
 * Helpers pull the JPEG out of a recorded multipart body and force the outbox worker to run, then
 * poll until it ends. The tests check the stitched image size, the canvas layout and gestures, and
 * outbox storage and draining. They also check how upload outcomes are classified.
 */
package me.raltatia.dojo2box

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2box.data.upload.OutboxEntryMeta
import me.raltatia.dojo2box.data.upload.OutboxWorker
import me.raltatia.dojo2box.data.upload.UploadRepository
import me.raltatia.dojo2box.ui.capture.CanvasViewModel
import me.raltatia.dojo2box.ui.capture.CaptureViewModel
import me.raltatia.dojo2box.ui.hub.HubTags
import me.raltatia.dojo2box.widget.DeepLinks
import me.raltatia.dojo2core.kernel.sync.UploadOutcome
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.encodeUtf8
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 8: the canvas stitches and uploads, the outbox keeps failures and drains them. */
@RunWith(AndroidJUnit4::class)
class UploadTest {
    @get:Rule val rule = MainThreadComposeRule()
    private val server = MockWebServer()
    /**
     * The route lambda reads this on each request, so changing it mid-test changes only later
     * answers.
     */
    private var uploadCode = 200

    @Before fun setUp() {
        server.routes(
            "GET ${API}status" to { _ -> json(STATUS_BODY) },
            "POST ${API}upload" to { _ -> json("""{"id":"q1","status":"queued"}""", uploadCode) },
        )
        configure(server)
        initWorkManager()
    }

    @After fun stop() = server.shutdown()

    /**
     * requests() empties the server's queue, so each call sees only requests since the previous
     * one.
     */
    private fun uploads() = server.requests().filter { it.path == "${API}upload" }

    /** The JPEG in the multipart field `image` of an upload. */
    private fun RecordedRequest.jpeg(): ByteArray {
        // Reading consumes the recorded body, so jpeg() works only once per request.
        val body = body.readByteArray()
        // The start-of-image marker FF D8 FF begins the JPEG bytes.
        val start = body.indexOfSubsequence(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte()))
        assertTrue("no JPEG in the upload", start >= 0)
        // The multipart headers before the image must name the field image.
        assertTrue(String(body, 0, start).contains("name=\"image\""))
        // Scans backward for the last end-of-image marker FF D9, starting at size - 2 so that it +
        // 1 stays in range; the copy keeps both marker bytes.
        val end = (body.size - 2 downTo start).first { body[it] == 0xFF.toByte() && body[it + 1] == 0xD9.toByte() }
        return body.copyOfRange(start, end + 2)
    }

    /**
     * A plain scan; the range is empty, giving -1, when sub is longer than the array.
     */
    private fun ByteArray.indexOfSubsequence(sub: ByteArray): Int =
        (0..size - sub.size).firstOrNull { i -> sub.indices.all { this[i + it] == sub[it] } } ?: -1

    private fun sendOnePage() {
        launch(DeepLinks.captureIntent(app())).use { scenario ->
            scenario.onActivity { ViewModelProvider(it)[CaptureViewModel::class.java].addPage(page(width = 400, height = 600)) }
            rule.onNodeWithText("Send").performClick()
            rule.onNodeWithText("Send (1 pages)").performClick()
            // Waits for either outcome dialog, success or saved-for-later.
            rule.waitUntil(10_000) {
                rule.onAllNodes(androidx.compose.ui.test.hasText("Uploaded!") or androidx.compose.ui.test.hasText("Saved for later"))
                    .fetchSemanticsNodes().isNotEmpty()
            }
            // The dismiss button depends on the outcome: Done after a 200, OK after a failure.
            rule.onNodeWithText(if (uploadCode == 200) "Done" else "OK").performClick()
            rule.onNodeWithTag(HubTags.HUB).assertExists()
        }
    }

    private fun drainWork(): WorkInfo {
        val workManager = WorkManager.getInstance(app())
        // last() takes the most recently enqueued run of the unique work.
        val id = workManager.getWorkInfosForUniqueWork(OutboxWorker.WORK_NAME).get().last().id
        WorkManagerTestInitHelper.getTestDriver(app())!!.setAllConstraintsMet(id)
        // OutboxWorker is a CoroutineWorker, so it runs off the test executor: wait for its end.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = workManager.getWorkInfoById(id).get()!!
            // The drain counts as ended once it has finished, or once it is back in ENQUEUED after
            // at least one attempt (a retry). 200 polls at 50 ms allow about 10 s.
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return info
            Thread.sleep(50)
        }
        error("the drain did not end")
    }

    @Test fun canvasUploadsOneStitchedJpeg() {
        sendOnePage()
        rule.waitForIdle()
        val upload = uploads().single()
        assertEquals(KEY, upload.getHeader("X-API-Key"))
        // The composite is scaled to 2000 px wide: a 400 x 600 page on its 440 x 640 canvas.
        val jpeg = upload.jpeg()
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(2000 to 2909, bitmap.width to bitmap.height)
        // A successful upload leaves nothing queued.
        assertTrue(app().container.outbox.entries().isEmpty())
    }

    @Test fun canvasStacksPagesAndMovesAndScalesThemWhereTheyAreDrawn() {
        launch(DeepLinks.captureIntent(app())).use { scenario ->
            lateinit var canvas: CanvasViewModel
            scenario.onActivity {
                val capture = ViewModelProvider(it)[CaptureViewModel::class.java]
                capture.addPage(page(Color.RED, width = 100, height = 200))
                capture.addPage(page(Color.BLUE, width = 100, height = 100))
            }
            rule.onNodeWithText("Send").performClick()
            rule.onNodeWithText("Send (2 pages)").assertExists()
            scenario.onActivity { canvas = ViewModelProvider(it)[CanvasViewModel::class.java] }
            // The second page starts below the first one's 200 px and the 20 px gap.
            assertEquals(listOf(0f, 220f), canvas.state.value.pages.map { it.y })

            // One drag across the blue page moves it by nearly the whole drag, not one step.
            rule.onRoot().performTouchInput { swipe(Offset(50f, 250f), Offset(150f, 250f)) }
            val (red, blue) = canvas.state.value.pages
            assertEquals(0f, red.x)
            // The drag runs from x 50 to x 150 at y 250, inside the blue page (y 220 to 320). The
            // range allows for touch slop, and the red page stays put.
            assertTrue("moved ${blue.x}", blue.x in 80f..100f)

            // A page at half scale is drawn from its own corner, where pageAt finds it.
            canvas.scalePage(red.pageId, 0.5f)
            rule.waitForIdle()
            val shown = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
            scenario.onActivity { it.window.decorView.draw(Canvas(shown)) }
            assertEquals(Color.RED, shown.getPixel(10, 10))
            // At half scale, red covers 0..50 × 0..100: (10,10) is red, while (75,150), inside
            // red's full-size area, shows the white background.
            assertEquals(Color.WHITE, shown.getPixel(75, 150))
        }
    }

    @Test fun failedUploadIsKeptInTheOutboxAndDrainedOnceOnline() {
        // A 500 sends the page down the saved-for-later path.
        uploadCode = 500
        sendOnePage()
        val outbox = app().container.outbox
        val stored = outbox.read(outbox.entries().single().id)!!
        // The stored entry holds exactly the bytes of the failed attempt.
        assertTrue(stored.contentEquals(uploads().single().jpeg()))

        uploadCode = 200
        assertEquals(WorkInfo.State.SUCCEEDED, drainWork().state)
        // single() holds because uploads() already drained the failed request.
        val drained = uploads().single()
        assertEquals(KEY, drained.getHeader("X-API-Key"))
        assertTrue(stored.contentEquals(drained.jpeg()))
        assertTrue(app().container.outbox.entries().isEmpty())
    }

    @Test fun drainLeavesEntriesForRetryWhenTheServerIsUnreachable() {
        // The entry is written directly, and scheduleOutboxDrain enqueues the unique work that
        // drainWork looks up.
        app().container.outbox.save("jpeg".encodeUtf8().toByteArray(), OutboxEntryMeta())
        app().container.scheduleOutboxDrain()
        // With the server down, the worker retries, leaving its work ENQUEUED and the entry kept.
        server.shutdown()
        assertEquals(WorkInfo.State.ENQUEUED, drainWork().state)
        assertEquals(1, app().container.outbox.entries().size)
    }

    @Test fun uploadOutcomesTellNetworkFromServerFailures() = runBlocking {
        // Builds the API straight from settings, bypassing the UI.
        val api = app().container.buildApi(me.raltatia.dojo2core.kernel.settings.CoreSettings(server.url("/").toString(), KEY))
        val repository = UploadRepository()
        assertEquals(UploadOutcome.Success("q1"), repository.upload(api, byteArrayOf(1)))
        uploadCode = 413
        assertTrue(repository.upload(api, byteArrayOf(1)) is UploadOutcome.ServerError)
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(204)
        }
        // A 204 with no body counts as a server error carrying that text.
        assertEquals(UploadOutcome.ServerError("Empty response (204)"), repository.upload(api, byteArrayOf(1)))
        server.shutdown()
        // Once the server is shut down, the failure is classified as network, not server.
        assertTrue(repository.upload(api, byteArrayOf(1)) is UploadOutcome.NetworkError)
    }
}
