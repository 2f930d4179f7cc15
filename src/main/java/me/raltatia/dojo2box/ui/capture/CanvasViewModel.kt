package me.raltatia.dojo2box.ui.capture

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import me.raltatia.dojo2box.data.remote.BananaboxApi
import me.raltatia.dojo2box.data.upload.OutboxEntryMeta
import me.raltatia.dojo2box.data.upload.UploadRepository
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.sync.UploadOutcome
import me.raltatia.dojo2core.sync.Outbox

/**
 * UI state holder for the page canvas.
 *
 * ## Responsibilities
 *
 * 1. Accept captured pages via [setPages].
 * 2. Track each page's position/scale on the canvas ([CanvasPage]).
 * 3. Orchestrate [ImageStitcher] → [UploadRepository] → [Outbox] chain
 *    on "Export & Upload".
 *
 * ## Export & Upload flow
 *
 * ```
 * exportAndUpload()
 *   └─ viewModelScope.launch(ioDispatcher)
 *        ├─ ImageStitcher.exportToJpeg()   → ByteArray
 *        │   └─ failure → CanvasUiState.Error
 *        └─ UploadRepository.upload()      → UploadOutcome
 *            ├─ Success   → CanvasUiState.Done(queueId)
 *            ├─ NetworkError → saveToOutbox(); CanvasUiState.SavedToOutbox(id)
 *            └─ ServerError  → saveToOutbox(); CanvasUiState.SavedToOutbox(id)
 * ```
 */
class CanvasViewModel(
    /** Receives the stitched composite when its upload fails. */
    private val outbox: Outbox<OutboxEntryMeta>,
    private val uploadRepository: UploadRepository = UploadRepository(),
    private val logger: DojoLogger = DojoLogger.default,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    /** Called after the composite is saved to the outbox. */
    private val scheduleDrain: () -> Unit = {},
) : ViewModel() {

    private val _state = MutableStateFlow(CanvasState())
    val state: StateFlow<CanvasState> = _state.asStateFlow()

    // ── Page management ───────────────────────────────────────────────────────

    /**
     * Adds all [capturedPages] as [CanvasPage]s, stacked on the vertical axis with 20 px between
     * consecutive pages.
     */
    fun setPages(capturedPages: List<CapturedPage>) {
        // Replaces any existing pages. Each offset sums the heights of the pages above: after a
        // 1000 px and a 500 px page, y = 1020 + 520 = 1540.
        var top = 0f
        val canvasPages = capturedPages.map { page ->
            CanvasPage(
                pageId          = page.id,
                bitmap          = page.bitmap,
                x               = 0f,
                y               = top.also { top += page.bitmap.height + 20f },
                maskPaths       = page.maskPaths,
                annotationPaths = page.annotationPaths,
            )
        }
        _state.update { recalculateBounds(it.copy(pages = canvasPages)) }
    }

    /**
     * Moves a page by a delta.
     */
    fun movePage(pageId: Int, dx: Float, dy: Float) {
        // update may rerun this lambda if the state changes concurrently, so it must stay free of
        // side effects.
        _state.update { current ->
            val updated = current.pages.map { page ->
                if (page.pageId == pageId) page.copy(x = page.x + dx, y = page.y + dy) else page
            }
            recalculateBounds(current.copy(pages = updated))
        }
    }

    /**
     * Scales a page by a multiplier, keeping the result within 0.2–3.
     */
    fun scalePage(pageId: Int, scaleFactor: Float) {
        _state.update { current ->
            val updated = current.pages.map { page ->
                if (page.pageId == pageId) {
                    // The clamp applies to the accumulated scale: 2.5 * 1.5 = 3.75 becomes 3.
                    page.copy(scale = (page.scale * scaleFactor).coerceIn(0.2f, 3f))
                } else page
            }
            recalculateBounds(current.copy(pages = updated))
        }
    }

    /**
     * Recalculates the overall [canvasWidth] and [canvasHeight] bounds to fit all [CanvasState.pages].
     */
    private fun recalculateBounds(state: CanvasState): CanvasState {
        // With no pages the canvas falls back to 2000 x 3000, giving 2040 x 3040 after the margin.
        val maxRight = state.pages.maxOfOrNull { it.x + it.bitmap.width * it.scale } ?: 2000f
        val maxBottom = state.pages.maxOfOrNull { it.y + it.bitmap.height * it.scale } ?: 3000f
        // Adds a 40 px margin beyond the rightmost and lowest scaled page edges.
        return state.copy(canvasWidth = maxRight + 40f, canvasHeight = maxBottom + 40f)
    }

    // ── Export & Upload ───────────────────────────────────────────────────────

    /**
     * Stitches all canvas pages into one composite JPEG and posts it to the
     * Bananabox server.  Falls back to the Outbox on any upload failure.
     *
     * The operation runs on [ioDispatcher] and updates [CanvasState.uiState]
     * through each phase: Exporting → Uploading → Done / SavedToOutbox / Error.
     */
    fun exportAndUpload(api: BananaboxApi) {
        // Snapshot before launching, so the export uses the same pages and bounds as at tap time;
        // moves or scales made during export do not change the composite.
        val snapshot = _state.value          // capture page list before coroutine starts
        logger.debug(TAG, "Export/upload started (${snapshot.pages.size} pages) -> Exporting")
        // Set synchronously on the caller's thread, so the UI shows Exporting before the
        // background work is scheduled.
        _state.update { it.copy(uiState = CanvasUiState.Exporting) }

        viewModelScope.launch(ioDispatcher) {
            // ── 1. Stitch ────────────────────────────────────────────────────
            val jpegBytes = try {
                ImageStitcher.exportToJpeg(
                    pages = snapshot.pages,
                    canvasWidth = snapshot.canvasWidth,
                    canvasHeight = snapshot.canvasHeight
                )
            } catch (e: CancellationException) {
                // Rethrow cancellation so a cleared ViewModel stops quietly instead of being
                // reported as an export Error.
                throw e
            } catch (e: Exception) {
                logger.error(TAG, "Composite export failed", e)
                _state.update { it.copy(uiState = CanvasUiState.Error(e.message ?: "Export failed")) }
                // Nothing is uploaded or saved to the outbox when stitching fails.
                return@launch
            }

            logger.debug(TAG, "Composite exported (${jpegBytes.size} bytes) -> Uploading")
            _state.update { it.copy(uiState = CanvasUiState.Uploading) }

            // ── 2. Upload ─────────────────────────────────────────────────────
            when (val outcome = uploadRepository.upload(api, jpegBytes)) {
                is UploadOutcome.Success -> {
                    logger.info(TAG, "Upload succeeded -> queue ${outcome.queueId}")
                    _state.update { it.copy(uiState = CanvasUiState.Done(outcome.queueId)) }
                }
                is UploadOutcome.NetworkError ->
                    saveToOutbox(jpegBytes, outcome.message)
                is UploadOutcome.ServerError ->
                    saveToOutbox(jpegBytes, outcome.message)
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Saves the composite JPEG to the Outbox after an upload failure.
     */
    private fun saveToOutbox(jpegBytes: ByteArray, reason: String) {
        logger.warn(TAG, "Upload failed ($reason) — saving composite to outbox")
        // This runs inside the export coroutine on ioDispatcher, so the outbox write stays off the
        // main thread.
        val outboxId = try {
            outbox.save(jpegBytes, OutboxEntryMeta())
        } catch (e: CancellationException) {
            // Cancellation propagates instead of becoming an outbox Error state.
            throw e
        } catch (e: Exception) {
            logger.error(TAG, "Failed to save composite to outbox after upload failure", e)
            _state.update {
                it.copy(uiState = CanvasUiState.Error("Upload failed and could not save to outbox: ${e.message}"))
            }
            return
        }
        _state.update { it.copy(uiState = CanvasUiState.SavedToOutbox(outboxId)) }
        // Runs only after a successful save, so a drain is never scheduled for a composite that
        // was not stored.
        scheduleDrain()
    }

    companion object {
        private const val TAG = "CanvasVM"
    }
}

/**
 * Returns the topmost [CanvasPage] (last in the list) whose bitmap bounding rect
 * contains the point ([x], [y]) in canvas space, or `null` if the tap hits nothing.
 */
fun pageAt(pages: List<CanvasPage>, x: Float, y: Float): CanvasPage? {
    return pages.lastOrNull { page ->
        val w = page.bitmap.width.toFloat() * page.scale
        val h = page.bitmap.height.toFloat() * page.scale
        // Edges are inclusive, so a point on a shared edge resolves to the later page.
        x >= page.x && x <= page.x + w && y >= page.y && y <= page.y + h
    }
}
