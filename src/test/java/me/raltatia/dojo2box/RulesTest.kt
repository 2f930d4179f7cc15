/*
 * Checks the app's pure rules on the JVM, with no device or UI. It covers marker spans and ISO
 * dates, when a review can be saved or filed, error texts and retry waits, back navigation, the
 * conflict-safe editor, outbox persistence and a drain with no server. Each test builds its own
 * inputs. Only the editor test shares a helper, the scripted Remote, which supplies fetch results
 * and answers saves from a queue. Suspend APIs run inside runBlocking.
 */
package me.raltatia.dojo2box

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import androidx.work.ListenableWorker
import java.io.File
import java.nio.file.Files
import me.raltatia.dojo2box.data.remote.dto.BananaboxQueueItem
import me.raltatia.dojo2box.data.upload.OutboxEntryMeta
import me.raltatia.dojo2box.data.upload.OutboxEntryMetaCodec
import me.raltatia.dojo2box.ui.RootDestination
import me.raltatia.dojo2box.ui.backDestination
import me.raltatia.dojo2box.ui.hub.HubViewModel
import me.raltatia.dojo2box.ui.review.MarkerSpan
import me.raltatia.dojo2box.ui.review.ReviewDetailState
import me.raltatia.dojo2box.ui.review.ReviewListState
import me.raltatia.dojo2box.ui.review.findMarkers
import me.raltatia.dojo2box.ui.review.isValidIsoDate
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.settings.CoreSettings
import me.raltatia.dojo2core.kernel.state.retryBackoffSec
import me.raltatia.dojo2core.kernel.sync.ConflictResource
import me.raltatia.dojo2core.kernel.sync.ETag
import me.raltatia.dojo2core.kernel.sync.SaveOutcome
import me.raltatia.dojo2core.net.parseRetryAfter
import me.raltatia.dojo2core.platform.shell.rebindApiOrNull
import me.raltatia.dojo2core.sync.ConflictSafeEditor
import me.raltatia.dojo2core.sync.EditorSaveResult
import me.raltatia.dojo2core.sync.Outbox
import me.raltatia.dojo2core.sync.runOutboxDrainWork
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, on the JVM alone. */
class RulesTest {
    @Test fun markersAndIsoDates() {
        // Spans are start-inclusive and end-exclusive: "[?]" covers indices 2 to 5 and
        // "[illegible]" covers 8 to 19, while "[x]" and "[ ? ]" are not markers.
        assertEquals(listOf(MarkerSpan(2, 5), MarkerSpan(8, 19)), findMarkers("a [?] b [illegible] [x] [ ? ]"))
        assertTrue(isValidIsoDate("") && isValidIsoDate("2024-02-29"))
        // Rejected in turn: a leap day in a non-leap year, a signed year, a one-digit month and a
        // day-first dotted form.
        listOf("2023-02-29", "+2024-01-01", "2024-1-01", "01.12.2024").forEach { assertFalse(it, isValidIsoDate(it)) }
    }

    @Test fun detailNeedsADateToFileButNotToSave() {
        // The draft starts with no date, so it can be saved but not filed; a valid date allows
        // filing, and an invalid one (month 13) blocks saving as well.
        val state = ReviewDetailState("e1", "e1.jpg", "transcribed", "t", null, "t", "", "v1")
        assertTrue(state.canSave && !state.canFile)
        assertTrue(state.copy(draftDate = "2026-12-01").canFile)
        assertFalse(state.copy(draftDate = "2026-13-01").canSave)
    }

    @Test fun listPagesAndFilesOnlyDatedTranscribedEntries() {
        fun item(id: String, status: String = "transcribed", date: String? = "2026-12-01", missing: Boolean = false) =
            BananaboxQueueItem(id, "$id.jpg", status, "c", entryDate = date, dateMissing = missing)
        // Items b, c and d each fail one filing condition: a queued status, a null date, or the
        // dateMissing flag.
        val items = listOf(item("a"), item("b", status = "queued"), item("c", date = null), item("d", missing = true))
        val state = ReviewListState("transcribed", items, total = 5)
        assertEquals(listOf("a"), state.fileable.map { it.id })
        // With four items loaded, a total of 5 leaves more to page in, and a total of 4 does not.
        assertTrue(state.hasMore)
        assertFalse(state.copy(total = 4).hasMore)
    }

    @Test fun errorsMapToMessagesAndGrowingWaits() {
        assertEquals("Server busy", HubViewModel.errorMessage(503))
        assertEquals("Server error (502)", HubViewModel.errorMessage(502))
        assertEquals("Unexpected response (404)", HubViewModel.errorMessage(404))
        // The wait doubles from 2 s per attempt (2^n) and is capped at 60 once 2^6 = 64 exceeds
        // it.
        assertEquals(listOf(2, 4, 8, 16, 32, 60, 60), (1..7).map(::retryBackoffSec))
        // A bare 503 response, with the Retry-After header added only when a value is given.
        fun response(retryAfter: String?) = Response.Builder()
            .request(Request.Builder().url("http://127.0.0.1/").build()).protocol(Protocol.HTTP_1_1).code(503).message("")
            .apply { retryAfter?.let { header("Retry-After", it) } }.build()
        assertEquals(7L, parseRetryAfter(response("7")))
        assertNull(parseRetryAfter(response(null)))
        // A header that is missing or neither a number nor a date yields null.
        assertNull(parseRetryAfter(response("soon")))
        val inAMinute = java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).plusSeconds(60))
        // An HTTP date a minute ahead becomes the seconds remaining; the 55..60 range allows for
        // the date's whole-second precision and the time spent in the test.
        assertTrue(parseRetryAfter(response(inAMinute))!! in 55..60)
    }

    @Test fun backGoesOneLevelUp() {
        val expected = mapOf(
            RootDestination.CAPTURE to RootDestination.HUB,
            RootDestination.EDIT(1) to RootDestination.CAPTURE,
            RootDestination.CANVAS to RootDestination.CAPTURE,
            RootDestination.REVIEW_LIST to RootDestination.HUB,
            RootDestination.REVIEW_DETAIL("e1") to RootDestination.REVIEW_LIST,
            RootDestination.SETTINGS to RootDestination.HUB,
            RootDestination.DEBUG_LOG to RootDestination.SETTINGS,
        )
        // The source destination is the assertion message, so a failure names which mapping broke.
        expected.forEach { (from, to) -> assertEquals(from.toString(), to, backDestination(from)) }
    }

    /** A server-side value: [saves] answers each save in turn, and a fetch returns [value] at [etag]. */
    private class Remote(var value: String, var etag: String, val saves: MutableList<SaveOutcome>) : ConflictResource<String> {
        /**
         * Records the etag sent with each save, so the test can check which version each save was
         * made against.
         */
        val sentWith = mutableListOf<String>()
        override suspend fun fetch() = value to ETag(etag)
        override suspend fun save(value: String, etag: ETag): SaveOutcome {
            sentWith += etag.value
            // Outcomes are consumed in order, so a save beyond the scripted three would throw.
            return saves.removeAt(0)
        }
    }

    /**
     * Trace: load gives "server" at v1. A save with no edit is a NoOp and never reaches the
     * remote. The server then moves to "theirs" at v2, and saving "mine" against v1 conflicts. The
     * editor then holds "theirs"/v2 as its baseline and keeps the draft. The next save goes out
     * with v2 and is accepted as v3. Dispatchers.Unconfined runs the editor's work inline.
     */
    @Test fun editorSavesAgainstItsEtagAndKeepsTheDraftOnConflict() = runBlocking {
        val remote = Remote("server", "v1", mutableListOf(SaveOutcome.Conflict, SaveOutcome.Success(ETag("v3")), SaveOutcome.PreconditionRequired))
        val editor = ConflictSafeEditor(remote, Dispatchers.Unconfined, DojoLogger.default)
        editor.load()
        assertEquals(EditorSaveResult.NoOp, editor.save())
        editor.editDraft { "mine" }
        remote.value = "theirs"
        remote.etag = "v2"
        assertEquals(EditorSaveResult.Conflict, editor.save())
        val afterConflict = editor.state!!
        assertEquals(listOf("theirs", "mine", "v2"), listOf(afterConflict.baseline, afterConflict.draft, afterConflict.etag))
        assertTrue(afterConflict.conflictNotice != null)
        assertEquals(EditorSaveResult.Saved, editor.save())
        assertEquals(listOf("v1", "v2"), remote.sentWith)
        assertEquals(listOf("mine", "v3", null), editor.state!!.let { listOf(it.baseline, it.etag, it.conflictNotice) })
        editor.editDraft { "again" }
        // The third scripted answer, PreconditionRequired, surfaces as a HardFailure rather than a
        // conflict.
        assertTrue(editor.save() is EditorSaveResult.HardFailure)
    }

    @Test fun outboxKeepsEntriesAcrossRestartsAndSkipsUnreadableOnes() {
        val dir = Files.createTempDirectory("outbox").toFile()
        val first = Outbox(dir, OutboxEntryMetaCodec, DojoLogger.default)
        val older = first.save(byteArrayOf(1, 2), OutboxEntryMeta(createdAtMillis = 1))
        val newer = first.save(byteArrayOf(3), OutboxEntryMeta(createdAtMillis = 2))
        // An unparsable meta file is left in the directory to show that a fresh Outbox skips it
        // instead of failing.
        File(dir, "broken.meta").writeText("{")
        // A new instance on the same directory stands in for an app restart: entries come back
        // oldest first, with their bytes intact.
        val restarted = Outbox(dir, OutboxEntryMetaCodec, DojoLogger.default)
        assertEquals(listOf(older, newer), restarted.entries().map { it.id })
        assertEquals(listOf<Byte>(1, 2), restarted.read(older)!!.toList())
        restarted.remove(older)
        // The removal persists: a third instance no longer sees the older entry.
        assertEquals(listOf(newer), Outbox(dir, OutboxEntryMetaCodec, DojoLogger.default).entries().map { it.id })
    }

    @Test fun withoutAServerNothingIsBoundOrDrained() = runBlocking {
        var drained = false
        // When the first lambda yields null, the work returns retry, and the last lambda (the one
        // that sets drained) is never invoked.
        val result = runOutboxDrainWork("t", DojoLogger.default, { null }, { it }, { drained = true; error("not reached") })
        assertEquals(ListenableWorker.Result.retry(), result)
        assertFalse(drained)
        assertNull(rebindApiOrNull(CoreSettings(" ", "k")) { "api" })
        // A blank URL gives null, and so does a factory that throws IllegalArgumentException; only
        // a usable URL returns the factory's result.
        assertNull(rebindApiOrNull(CoreSettings("not a url", "k")) { throw IllegalArgumentException("bad") })
        assertEquals("api", rebindApiOrNull(CoreSettings("http://127.0.0.1/", "k")) { "api" })
    }
}
