package me.raltatia.dojo2box

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import me.raltatia.dojo2box.ui.hub.HubTags
import me.raltatia.dojo2box.ui.review.DetailAction
import me.raltatia.dojo2box.ui.review.ReviewDetailViewModel
import me.raltatia.dojo2core.kernel.settings.CoreSettings
import me.raltatia.dojo2core.kernel.state.UiState
import me.raltatia.dojo2box.widget.DeepLinks
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 9 and 10: the review list and the review of one entry. */
@RunWith(AndroidJUnit4::class)
class ReviewTest {
    @get:Rule val rule = MainThreadComposeRule()
    private val server = MockWebServer()
    private val seen = mutableListOf<RecordedRequest>()

    @After fun stop() = server.shutdown()

    private fun item(i: Int, date: String? = "2026-12-01") =
        """{"id":"e$i","image":"e$i.jpg","status":"transcribed","created_at":"2026-12-01T10:00:00Z",""" +
            """"entry_date":${date?.let { "\"$it\"" }},"date_missing":${date == null},"preview":"Entry $i"}"""

    private fun queue(items: List<String>, total: Int) = json("""{"items":[${items.joinToString(",")}],"total":$total}""")

    private fun serve(vararg routes: Pair<String, (RecordedRequest) -> MockResponse>) {
        server.routes(*routes.map { (key, answer) -> key to { r: RecordedRequest -> seen += r; answer(r) } }.toTypedArray())
        configure(server)
    }

    private fun sent(prefix: String) = seen.filter { "${it.method} ${it.path}".startsWith(prefix) }

    @Test fun listPagesByStatusAndOpensAnEntry() {
        var holdLoadMore: CountDownLatch? = null
        serve(
            "GET ${API}status" to { _ -> json(STATUS_BODY) },
            "GET ${API}queue?status=transcribed&limit=50&offset=0" to { _ -> queue((0 until 50).map { item(it) }, 51) },
            "GET ${API}queue?status=transcribed&limit=50&offset=50" to { _ -> holdLoadMore?.await(10, TimeUnit.SECONDS); queue(listOf(item(50)), 51) },
            "GET ${API}queue?status=filed" to { _ -> queue(emptyList(), 0) },
            "GET ${API}entries/e50" to { _ -> json("""{"id":"e50","text":"Fifty","image_path":"e50.jpg","status":"transcribed","created_at":"x","etag":"v1"}""") },
        )
        launch().use {
            rule.waitForText("3 ready for review")
            rule.onNodeWithTag(HubTags.REVIEW_CARD).performClick()
            rule.waitForText("Review (51)")
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Load more"))
            rule.onNodeWithText("Load more").performClick()
            rule.waitUntil(10_000) { sent("GET ${API}queue?status=transcribed&limit=50&offset=50").isNotEmpty() }
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Entry 50"))
            rule.onNodeWithText("Entry 50").performClick()
            rule.waitForText("Review · transcribed")
            rule.onNodeWithText("Fifty").assertExists()
            rule.onNodeWithTag("root-back").assertDoesNotExist()
        }
        launch(DeepLinks.reviewIntent(app())).use {
            rule.waitForText("Review (51)")
            // A load-more still running when the user switches to "filed" is dropped when it ends.
            holdLoadMore = CountDownLatch(1)
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Load more"))
            rule.onNodeWithText("Load more").performClick()
            rule.waitUntil(10_000) { sent("GET ${API}queue?status=transcribed&limit=50&offset=50").size == 2 }
            rule.onNodeWithText("filed").performClick()
            rule.waitForText("No entries to review")
            holdLoadMore!!.countDown()
            Thread.sleep(500)
            rule.onNodeWithText("Review (0)").assertExists()
        }
    }

    @Test fun fileAllFilesDatedEntriesAndSummarisesFailures() {
        serve(
            "GET ${API}queue?status=transcribed" to { _ -> queue(listOf(item(1), item(2), item(3, date = null)), 3) },
            "POST ${API}entries/e1/file" to { _ -> json("""{"filed_path":"20_Atoms/e1.md","status":"filed","attachment_path":"a"}""") },
            "POST ${API}entries/e2/file" to { _ -> json("{}", 500) },
        )
        launch(DeepLinks.reviewIntent(app())).use {
            rule.waitForText("Review (3)")
            rule.onNodeWithText("Date missing").assertExists()
            rule.onNodeWithText("File All").performClick()
            rule.onNodeWithText("File 2 entries into “20_Atoms”.").assertExists()
            rule.onAllNodes(hasText("File All"))[1].performClick()
            rule.waitForText("1 filed, 1 failed: e2 (500)")
            rule.onNodeWithText("Review (2)").assertExists()
            rule.onNodeWithText("Entry 1").assertDoesNotExist()
            assertEquals("""{"destination_folder":"20_Atoms","title":"2026-12-01"}""", sent("POST ${API}entries/e1/file").single().body.readUtf8())
            assertTrue(sent("POST ${API}entries/e3").isEmpty())
        }
    }

    private fun entry(text: String, etag: String) =
        json("""{"id":"e1","text":"$text","image_path":"e1.jpg","status":"transcribed","entry_date":"2026-12-01","created_at":"x","etag":"$etag"}""")

    private fun openEntryOne() {
        rule.waitForText("Entry 1")
        rule.onNodeWithText("Entry 1").performClick()
        rule.waitForText("Review · transcribed")
    }

    @Test fun detailEditsAndSavesWithIfMatchKeepingTheDraftOnConflict() {
        var current = entry("Dear [?] diary [illegible]", "v1")
        val puts = ArrayDeque(listOf(json("""{"id":"e1","status":"transcribed","etag":"v2"}"""), json("{}", 409), json("{}", 428)))
        serve(
            "GET ${API}queue" to { _ -> queue(listOf(item(1)), 1) },
            "GET ${API}entries/e1" to { _ -> current },
            "GET ${API}images/e1" to { _ -> MockResponse().setBody("not a real jpeg") },
            "PUT ${API}entries/e1" to { _ -> puts.removeFirst() },
        )
        launch(DeepLinks.reviewIntent(app())).use {
            openEntryOne()
            rule.waitUntil(10_000) { sent("GET ${API}images/e1").any { it.getHeader("X-API-Key") == KEY } }
            rule.onNodeWithText("2 markers").assertExists()
            rule.onNodeWithTag("review-detail-next-marker-button").performClick()
            rule.onNodeWithText("1 of 2 markers").assertExists()

            val date = rule.onNodeWithTag("review-detail-date-field")
            date.performTextReplacement("2026-02-30")
            rule.onNodeWithText("Enter a valid date as YYYY-MM-DD").assertExists()
            rule.onNodeWithTag("review-detail-save-button").assertIsNotEnabled()
            rule.onNodeWithTag("review-detail-file-button").assertIsNotEnabled()
            date.performTextReplacement("2026-12-02")

            val text = rule.onNodeWithTag("review-detail-text-field")
            text.performTextReplacement("Dear diary")
            rule.onNodeWithTag("review-detail-save-button").performClick()
            rule.waitUntil(10_000) { sent("PUT").isNotEmpty() }
            val save = sent("PUT").single()
            assertEquals("v1", save.getHeader("If-Match"))
            assertEquals("""{"text":"Dear diary","entry_date":"2026-12-02"}""", save.body.readUtf8())

            current = entry("Their version", "v3")
            text.performTextReplacement("Dear diary, again")
            rule.onNodeWithTag("review-detail-save-button").performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("changed on the server", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            assertEquals("v2", sent("PUT").last().getHeader("If-Match"))
            rule.onNodeWithText("Dear diary, again").assertExists()

            rule.onNodeWithTag("review-detail-save-button").performClick()
            rule.waitForText("HTTP 428")
            assertEquals("v3", sent("PUT").last().getHeader("If-Match"))
            rule.onNodeWithText("Retry").performClick()
            rule.onNodeWithTag("review-detail-save-button").assertExists()
        }
    }

    @Test fun detailDiscardsOnlyAfterConfirming() {
        serve(
            "GET ${API}queue" to { _ -> queue(listOf(item(1)), 1) },
            "GET ${API}entries/e1" to { _ -> entry("Text", "v1") },
            "DELETE ${API}entries/e1" to { _ -> json("""{"id":"e1","status":"discarded"}""") },
        )
        launch(DeepLinks.reviewIntent(app())).use {
            openEntryOne()
            rule.onNodeWithTag("review-detail-discard-button").performClick()
            rule.onNodeWithText("Cancel").performClick()
            rule.onNodeWithTag("review-detail-discard-button").performClick()
            assertTrue(sent("DELETE").isEmpty())
            rule.onNodeWithTag("review-detail-discard-confirm-button").performClick()
            rule.waitForText("Review (1)")
            assertEquals(1, sent("DELETE ${API}entries/e1").size)
        }
    }

    /** What the File and Re-transcribe dialogs hand to the view model reaches the server. */
    @Test fun fileAndRetranscribeSendTheDialogsValues() {
        serve(
            "GET ${API}entries/e1" to { _ -> entry("Text", "v1") },
            "POST ${API}entries/e1/retranscribe" to { _ -> json("""{"id":"e1","status":"queued"}""") },
            "POST ${API}entries/e1/file" to { _ -> json("""{"filed_path":"30_Notes/Dear.md","status":"filed","attachment_path":"a"}""") },
        )
        val vm = ReviewDetailViewModel(app().container.buildApi(CoreSettings(server.url("/").toString(), KEY)), app().container.settingsStore)
        vm.load("e1")
        rule.waitUntil(10_000) { vm.uiState.value is UiState.Success }
        vm.retranscribe("  Dates are European  ")
        rule.waitUntil(10_000) { vm.actionState.value == DetailAction.Idle }
        assertEquals("""{"instruction":"Dates are European"}""", sent("POST ${API}entries/e1/retranscribe").single().body.readUtf8())
        vm.file("30_Notes", "Dear")
        rule.waitUntil(10_000) { vm.actionState.value == DetailAction.Filed("30_Notes/Dear.md") }
        assertEquals("""{"destination_folder":"30_Notes","title":"Dear"}""", sent("POST ${API}entries/e1/file").single().body.readUtf8())
    }
}
