/*
 * Pages through the Bananabox queue for one review status and publishes the result as a UiState of
 * ReviewListState. load and setStatus start a first page, loadMore appends the next page at offset
 * equal to the items held, and both run fetchPage on the IO dispatcher with a generation number. A
 * reply is dropped when a newer load has raised loadGeneration since. Failures go through
 * onFetchError, which keeps a retry counter for backoff. fileAll files the fileable slice one item
 * at a time, then prunes filed items from the list and publishes a summary until
 * clearFileAllSummary resets it.
 */
package me.raltatia.dojo2box.ui.review

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.raltatia.dojo2box.data.remote.BananaboxApi
import me.raltatia.dojo2box.data.remote.dto.BananaboxQueueItem
import me.raltatia.dojo2box.data.remote.dto.FileEntryRequest
import me.raltatia.dojo2box.data.settings.BoxSettingsRepository
import me.raltatia.dojo2box.data.settings.DEFAULT_DESTINATION_FOLDER
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.state.UiState
import me.raltatia.dojo2core.kernel.state.retryBackoffSec
import me.raltatia.dojo2core.net.parseRetryAfter
import okhttp3.Response

/**
 * Loads the Bananabox queue for the selected review status, paginated
 * via `limit`/`offset`.
 */
class ReviewListViewModel(
    private val api: BananaboxApi?,
    private val settings: BoxSettingsRepository,
    private val logger: DojoLogger = DojoLogger.default,
) : ViewModel() {

    /**
     * Stays NotConfigured until load runs with a non-null api.
     */
    private val _uiState = MutableStateFlow<UiState<ReviewListState>>(UiState.NotConfigured)
    val uiState: StateFlow<UiState<ReviewListState>> = _uiState.asStateFlow()

    private val _fileAllState = MutableStateFlow<FileAllState>(FileAllState.Idle)
    val fileAllState: StateFlow<FileAllState> = _fileAllState.asStateFlow()

    private val _defaultDestinationFolder = MutableStateFlow(DEFAULT_DESTINATION_FOLDER)
    val defaultDestinationFolder: StateFlow<String> = _defaultDestinationFolder.asStateFlow()

    /**
     * Used by the first load when setStatus has not been called yet.
     */
    @Volatile
    private var currentStatus: String = "transcribed"

    /** Counts first loads, so the reply to a load or load-more that a newer load replaced is dropped. */
    @Volatile
    private var loadGeneration: Int = 0

    /** Retry attempt counter for error backoff (reset to 0 on success). */
    @Volatile
    private var retryAttempt: Int = 0

    init {
        // Keeps the default destination folder used by the file-all action in sync with settings.
        viewModelScope.launch {
            try {
                // Each settings emission overwrites the folder, so fileAll reads whatever value
                // was last emitted.
                settings.settings.collect { _defaultDestinationFolder.value = it.defaultDestinationFolder }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope ends the collection instead of being
                // logged as a failure.
                throw e
            } catch (e: Exception) {
                logger.error(TAG, "Failed to observe default destination folder", e)
            }
        }
    }

    fun load() {
        val client = api ?: run {
            // Without an api nothing is fetched and the screen stays unconfigured.
            _uiState.value = UiState.NotConfigured
            return
        }
        _uiState.value = UiState.Loading
        // Incremented before launching so that any reply still in flight from an earlier load or
        // load-more no longer matches and is dropped.
        val generation = ++loadGeneration
        viewModelScope.launch(Dispatchers.IO) { fetchPage(client, offset = 0, existing = emptyList(), generation) }
    }

    fun setStatus(status: String) {
        // Reloads only on a real status change, or when the same status is not yet showing data
        // (for example after an Error).
        if (status == currentStatus && _uiState.value is UiState.Success) return
        currentStatus = status
        load()
    }

    fun loadMore() {
        val client = api ?: return
        // Load-more only extends data that is already shown.
        val current = _uiState.value as? UiState.Success<ReviewListState> ?: return
        // For example 50 items of 120 gives hasMore true, and the flag blocks a second request
        // while one is running.
        if (!current.data.hasMore || current.data.loadingMore) return
        _uiState.value = UiState.Success(current.data.copy(loadingMore = true))
        // Keeps the current generation, so a load started meanwhile makes this page's reply stale.
        val generation = loadGeneration
        viewModelScope.launch(Dispatchers.IO) {
            // With 50 items held this asks for offset 50, and the reply is appended after those
            // items.
            fetchPage(client, offset = current.data.items.size, existing = current.data.items, generation)
        }
    }

    private fun fetchPage(client: BananaboxApi, offset: Int, existing: List<BananaboxQueueItem>, generation: Int) {
        // A page fetched with no existing items counts as a first load, so its error replaces the
        // screen rather than just clearing loadingMore.
        val isLoadMore = existing.isNotEmpty()
        // Read once, so the request and the resulting state carry the same status.
        val status = currentStatus
        try {
            val response = client.listQueue(status, PAGE_SIZE, offset).execute()
            // A newer load (for example after a status switch) replaced this one: its reply is dropped.
            if (generation != loadGeneration) return
            if (response.isSuccessful) {
                val body = response.body()
                // A successful code with no body is handled as an error carrying that code.
                if (body == null) {
                    onFetchError(isLoadMore, "Empty response (${response.code()})", response.code())
                    return
                }
                retryAttempt = 0 // success resets the backoff
                logger.debug(TAG, "Loaded ${body.items.size} items at offset $offset (status=$status)")
                _uiState.value = UiState.Success(
                    ReviewListState(status, existing + body.items, body.total, loadingMore = false),
                )
            } else {
                // a 503 may carry a Retry-After that overrides the backoff
                val code = response.code()
                // Outside a 503, retryAfterOverride is null and the backoff curve decides the
                // delay.
                onFetchError(
                    isLoadMore,
                    "Server error ($code)",
                    code,
                    retryAfterOverride = retryAfterOverride(code, response.raw()),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error(TAG, "List load failed", e)
            // A replaced load's exception is still logged but does not touch the state.
            if (generation != loadGeneration) return
            onFetchError(isLoadMore, e.message ?: "Connection failed", null)
        }
    }

    private fun onFetchError(
        isLoadMore: Boolean,
        message: String,
        code: Int?,
        retryAfterOverride: Int? = null,
    ) {
        // Counts consecutive failures, load-more failures included; only a successful page resets
        // it.
        retryAttempt++
        if (isLoadMore) {
            logger.error(TAG, "Load-more failed: $message")
            // If the state is no longer Success there is no loadingMore flag to clear.
            val current = _uiState.value as? UiState.Success<ReviewListState> ?: return
            _uiState.value = UiState.Success(current.data.copy(loadingMore = false))
        } else {
            // server-stated Retry-After wins over the backoff curve
            _uiState.value = UiState.Error(
                message,
                code,
                retryAfterOverride ?: retryBackoffSec(retryAttempt),
            )
        }
    }

    /**
     * Files every item of the current `ReviewListState.fileable` slice to the
     * default destination folder, serially and with each item's own entry date;
     * a single failure never aborts the batch. Successes are removed from the
     * displayed list; a summary is exposed via [fileAllState].
     */
    fun fileAll() {
        val client = api ?: return
        // Filing only starts from a list that is showing.
        val current = _uiState.value as? UiState.Success<ReviewListState> ?: return
        val destination = _defaultDestinationFolder.value
        // Snapshot taken before launching, so pages loaded during the batch are not filed.
        val fileable = current.data.fileable
        _fileAllState.value = FileAllState.Filing
        viewModelScope.launch(Dispatchers.IO) {
            val filedIds = mutableListOf<String>()
            val failed = mutableListOf<FileFailure>()
            for (entry in fileable) {
                // fileable already excludes null dates; the elvis only yields a non-null date.
                val date = entry.entryDate ?: continue
                try {
                    val response = client.fileEntry(
                        entry.id,
                        FileEntryRequest(destination, date),
                    ).execute()
                    if (response.isSuccessful) {
                        filedIds += entry.id
                        logger.info(TAG, "Filed ${entry.id} to $destination")
                    } else {
                        // The HTTP code is kept, whereas an exception records null.
                        failed += FileFailure(entry.id, response.code())
                        logger.error(TAG, "File-all failed for ${entry.id} (${response.code()})")
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failed += FileFailure(entry.id, null)
                    logger.error(TAG, "File-all failed for ${entry.id}", e)
                }
            }
            // Applied to the list as it is when the batch ends, not to the snapshot.
            removeFiled(filedIds.toSet())
            logger.info(TAG, "File-all complete: ${filedIds.size} filed, ${failed.size} failed")
            _fileAllState.value = FileAllState.Summary(filedIds, failed)
        }
    }

    /** Removes successfully-filed items from the displayed list and total. */
    private fun removeFiled(filedIds: Set<String>) {
        // Nothing filed leaves the state untouched.
        if (filedIds.isEmpty()) return
        val current = _uiState.value as? UiState.Success<ReviewListState> ?: return
        // With 120 total, 50 items and 3 filed, 47 items remain and total becomes 117, never less
        // than the items still held.
        val remaining = current.data.items.filter { it.id !in filedIds }
        _uiState.value = UiState.Success(
            current.data.copy(
                items = remaining,
                total = (current.data.total - filedIds.size).coerceAtLeast(remaining.size),
                loadingMore = false,
            ),
        )
    }

    /**
     * Returns the file-all state to Idle once the summary has been shown.
     */
    fun clearFileAllSummary() {
        _fileAllState.value = FileAllState.Idle
    }

    companion object {
        /**
         * Each request asks for up to this many items from its offset.
         */
        private const val PAGE_SIZE = 50
        private const val TAG = "ReviewListVM"
    }
}

/** Review status tabs, in lifecycle order. */
val REVIEW_STATUSES: List<String> = listOf(
    "queued",
    "processing",
    "transcribed",
    "filed",
)

/** Server-stated `Retry-After` seconds of a 503 response, or null. */
internal fun retryAfterOverride(code: Int, raw: Response): Int? {
    // Other status codes never override the backoff.
    if (code != 503) return null
    // Null when no Retry-After value can be parsed from the raw response.
    return parseRetryAfter(raw)?.toInt()
}
