/*
 * Runs the review of one entry, holding it in two state flows: uiState for the loaded entry and
 * its draft edits, and actionState for the running save, file, retranscribe or discard call. load
 * builds a ConflictSafeEditor over a BananaboxDetailResource, and only after that load succeeds is
 * the editor kept and the entry published as Success. Text, date and marker edits change the draft
 * inside that Success state. save pushes the draft through the editor and copies the returned
 * baseline and etag back in, while file, retranscribe and discard call the API directly. Every
 * edit and action needs a Success state, so load must succeed first.
 */
package me.raltatia.dojo2box.ui.review

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.raltatia.dojo2box.data.remote.BananaboxApi
import me.raltatia.dojo2box.data.remote.dto.FileEntryRequest
import me.raltatia.dojo2box.data.remote.dto.RetranscribeRequest
import me.raltatia.dojo2box.data.settings.BoxSettingsRepository
import me.raltatia.dojo2box.data.settings.DEFAULT_DESTINATION_FOLDER
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.state.UiState
import me.raltatia.dojo2core.kernel.state.retryBackoffSec
import me.raltatia.dojo2core.net.ApiClient
import me.raltatia.dojo2core.sync.ConflictSafeEditor
import me.raltatia.dojo2core.sync.EditorSaveResult

// --- Pure, Android-free helpers --------------------
// Marker detection + ISO-date validation as plain JVM logic.

private val MARKER_REGEX = Regex("""\[\?\]|\[illegible\]""")

/** Locate every `[?]` / `[illegible]` marker in [text]; start inclusive, end exclusive. */
fun findMarkers(text: String): List<MarkerSpan> =
    MARKER_REGEX.findAll(text).map { MarkerSpan(it.range.first, it.range.last + 1) }.toList()

/** Blank (date is optional) OR a real date written exactly as yyyy-MM-dd. The SHAPE check rejects
 *  forms LocalDate.parse would otherwise accept, such as signed extended years. */
private val ISO_DATE_SHAPE = Regex("""\d{4}-\d{2}-\d{2}""")

/**
 * Example: "2024-02-30" passes the shape check but LocalDate.parse throws, giving false, while
 * "2024-2-5" fails the shape check. A blank or all-space value returns true, so canSave accepts an
 * empty date and canFile has to test for blank itself.
 */
fun isValidIsoDate(value: String): Boolean {
    if (value.isBlank()) return true
    if (!ISO_DATE_SHAPE.matches(value)) return false
    return try { LocalDate.parse(value); true } catch (e: DateTimeParseException) { false }
}

/**
 * Drives the review of one entry: load, edit the extracted text and date,
 * navigate review markers, save via a [ConflictSafeEditor], and file or
 * discard it.
 *
 * @param api Bananabox client, or null when settings are unconfigured.
 */
class ReviewDetailViewModel(
    private val api: BananaboxApi?,
    private val settings: BoxSettingsRepository,
    private val logger: DojoLogger = DojoLogger.default,
) : ViewModel() {

    /**
     * Set only after a load succeeds, so save() does nothing until then.
     */
    private var editor: ConflictSafeEditor<ReviewEntryValue>? = null

    /**
     * Starts as NotConfigured; load() then moves it through Loading to Success or Error.
     */
    private val _uiState = MutableStateFlow<UiState<ReviewDetailState>>(UiState.NotConfigured)
    val uiState: StateFlow<UiState<ReviewDetailState>> = _uiState.asStateFlow()

    /**
     * Kept apart from uiState so that a failed or running action never replaces the loaded entry.
     */
    private val _actionState = MutableStateFlow<DetailAction>(DetailAction.Idle)
    val actionState: StateFlow<DetailAction> = _actionState.asStateFlow()

    /** Default destination folder from settings. */
    private val _defaultDestinationFolder = MutableStateFlow(DEFAULT_DESTINATION_FOLDER)
    val defaultDestinationFolder: StateFlow<String> = _defaultDestinationFolder.asStateFlow()

    /**
     * Normalised server base URL and API key for loading source images;
     * null while unconfigured.
     */
    private val _imageAuth =
        MutableStateFlow(ImageAuth(baseUrl = null, apiKey = null))
    val imageAuth: StateFlow<ImageAuth> = _imageAuth.asStateFlow()

    /**
     * Collects settings for the life of viewModelScope; each emission updates the default folder
     * and the image host and key, with a null serverUrl giving a null baseUrl.
     */
    init {
        viewModelScope.launch {
            try {
                settings.settings.collect { s ->
                    _defaultDestinationFolder.value = s.defaultDestinationFolder
                    _imageAuth.value = ImageAuth(
                        baseUrl = s.serverUrl?.let(ApiClient::normaliseBaseUrl),
                        apiKey = s.apiKey,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the scope is not logged as an error.
                throw e
            } catch (e: Exception) {
                // After any other exception the collection stops for good and both flows keep
                // their last values.
                logger.error(TAG, "Failed to observe default destination folder", e)
            }
        }
    }

    /** Loads the entry with the given [id]. */
    fun load(id: String) {
        // Without an API client the screen shows NotConfigured and no request is made.
        val api = this.api ?: run {
            _uiState.value = UiState.NotConfigured
            return
        }
        _uiState.value = UiState.Loading
        // Clears any Filed, Failed or other result left by an earlier entry.
        _actionState.value = DetailAction.Idle
        val resource = BananaboxDetailResource(api, id)
        // A fresh editor is made on every load but is kept only on success.
        val newEditor = ConflictSafeEditor(
            resource = resource,
            dispatcher = Dispatchers.IO,
            logger = logger,
        )
        viewModelScope.launch(Dispatchers.IO) {
            try {
                newEditor.load()
                // The full response is read back from the resource that the editor's load went
                // through. If it is missing, checkNotNull throws IllegalStateException, which the
                // generic catch below reports with no HTTP code.
                val detail = checkNotNull(resource.lastDetail) {
                    "editor.load() succeeded without fetching a detail"
                }
                // A success resets the backoff, so the next failure starts again at attempt 1.
                retryAttempt = 0
                logger.debug(TAG, "Loaded entry $id (etag=${detail.etag})")
                // The editor is stored before Success is published, so a save started as soon as
                // the state appears finds it.
                editor = newEditor
                _uiState.value = UiState.Success(ReviewDetailState.from(detail))
            } catch (e: CancellationException) {
                throw e
            } catch (e: DetailLoadException) {
                // DetailLoadException carries the HTTP code and an optional retry delay that
                // replaces the computed backoff.
                onLoadError(id, e.message ?: "Load failed", e.httpCode, e.retryAfterOverrideSec)
            } catch (e: Exception) {
                logger.error(TAG, "Load failed for $id", e)
                onLoadError(id, e.message ?: "Connection failed", null)
            }
        }
    }

    /**
     * Written from IO coroutines and read across threads.
     */
    @Volatile
    private var retryAttempt: Int = 0

    private fun onLoadError(
        id: String,
        message: String,
        code: Int?,
        retryAfterOverride: Int? = null,
    ) {
        // Each failure raises the attempt count, so back-to-back failures pass 1, 2, 3… to
        // retryBackoffSec unless an override is given.
        retryAttempt++
        logger.error(TAG, "Load failed for $id: $message")
        _uiState.value = UiState.Error(
            message = message,
            httpCode = code,
            retryAfterSec = retryAfterOverride ?: retryBackoffSec(retryAttempt),
        )
    }

    /**
     * Null unless the entry is in Success, so edits and actions are ignored while loading,
     * unconfigured or in error.
     */
    private fun current(): ReviewDetailState? =
        (_uiState.value as? UiState.Success<ReviewDetailState>)?.data

    private fun updateSuccess(transform: (ReviewDetailState) -> ReviewDetailState) {
        val state = current() ?: return
        // Does nothing outside Success, so a save result that arrives after the state has left
        // Success is not written.
        _uiState.value = UiState.Success(transform(state))
    }

    /** Edits the extracted text; recomputes the marker list so navigation stays in sync. */
    fun onTextChanged(text: String) {
        // The index is kept only if it is still in range. Example: index 2 after an edit that
        // leaves two markers resets to -1.
        updateSuccess { state ->
            val markers = findMarkers(text)
            state.copy(
                draftText = text,
                markers = markers,
                markerIndex = state.markerIndex.takeIf { it < markers.size } ?: -1,
            )
        }
    }

    fun onDateChanged(date: String) {
        updateSuccess { it.copy(draftDate = date) }
    }

    /**
     * Wraps forward. With three markers, -1 goes to 0 and 2 goes back to 0.
     */
    fun nextMarker() {
        updateSuccess { state ->
            if (state.markers.isEmpty()) state
            else state.copy(markerIndex = (state.markerIndex + 1) % state.markers.size)
        }
    }

    /**
     * Wraps backward by adding the size before the modulo. With three markers, 0 goes to 2.
     */
    fun previousMarker() {
        updateSuccess { state ->
            if (state.markers.isEmpty()) state
            else state.copy(
                markerIndex = (state.markerIndex - 1 + state.markers.size) % state.markers.size,
            )
        }
    }

    /** Saves the edited text and date. No-op if nothing changed. */
    fun save() {
        val editor = this.editor ?: return
        val state = current() ?: return
        // An invalid date blocks saving, but a blank one is allowed.
        if (!state.canSave) return
        val draft = ReviewEntryValue(
            text = state.draftText,
            date = state.draftDate.ifBlank { null },
        )
        // The draft is compared with the editor's baseline, not with serverText. A blank date
        // becomes null above, so a dateless draft can equal a null-date baseline, and then no
        // request is sent.
        if (draft == editor.state?.baseline) return // nothing changed
        // The draft is handed to the editor before the coroutine starts, so editor.save() sends
        // this exact value.
        editor.editDraft { draft }
        // Set at once so the UI shows Saving before the IO work begins.
        _actionState.value = DetailAction.Saving

        viewModelScope.launch(Dispatchers.IO) {
            try {
                when (val result = editor.save()) {
                    EditorSaveResult.NoOp -> {
                        _actionState.value = DetailAction.Idle
                    }
                    // Only the server fields and etag are replaced from the editor's new baseline.
                    // The draft fields stay as typed, and any earlier conflict notice is cleared.
                    EditorSaveResult.Saved -> {
                        val saved = editor.state ?: error("Saved but editor.state is null")
                        logger.info(TAG, "Saved ${state.id} (etag=${saved.etag})")
                        updateSuccess {
                            it.copy(
                                serverText = saved.baseline.text,
                                serverDate = saved.baseline.date,
                                etag = saved.etag,
                                conflictNotice = null,
                            )
                        }
                        _actionState.value = DetailAction.Idle
                    }
                    // The baseline the editor now holds becomes the server text and date, and its
                    // notice is shown. The user's draft is left untouched.
                    EditorSaveResult.Conflict -> {
                        val conflicted = editor.state ?: error("Conflict but editor.state is null")
                        updateSuccess {
                            it.copy(
                                serverText = conflicted.baseline.text,
                                serverDate = conflicted.baseline.date,
                                etag = conflicted.etag,
                                conflictNotice = conflicted.conflictNotice,
                            )
                        }
                        _actionState.value = DetailAction.Idle
                    }
                    is EditorSaveResult.HardFailure -> {
                        // HardFailure is reported with the fixed code 428, while Failed carries no
                        // code.
                        _actionState.value = DetailAction.Failed(result.message, 428)
                    }
                    is EditorSaveResult.Failed -> {
                        _actionState.value = DetailAction.Failed(result.message, null)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.error(TAG, "Save failed for ${state.id}", e)
                _actionState.value = DetailAction.Failed(e.message ?: "Connection failed", null)
            }
        }
    }

    /** Files the entry to [destinationFolder]. */
    fun file(destinationFolder: String, title: String) {
        val api = this.api ?: return
        val state = current() ?: return
        // canFile needs a valid, non-blank date. The request carries only the folder and title;
        // draftText and draftDate are not sent, so edits reach the server only through save().
        if (!state.canFile) return
        _actionState.value = DetailAction.Filing

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = api
                    .fileEntry(state.id, FileEntryRequest(destinationFolder = destinationFolder, title = title))
                    .execute()
                val body = response.body()
                // A success response with no body is treated as a failure, using that response's
                // code.
                if (response.isSuccessful && body != null) {
                    logger.info(TAG, "Filed ${state.id} -> ${body.filedPath}")
                    _actionState.value = DetailAction.Filed(body.filedPath)
                } else {
                    onActionError(state.id, "file", response.code())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.error(TAG, "File failed for ${state.id}", e)
                _actionState.value = DetailAction.Failed(e.message ?: "Connection failed", null)
            }
        }
    }

    /** Requests a re-transcription with an optional operator instruction. */
    fun retranscribe(instruction: String) {
        // Unlike file and save, this checks neither date nor text.
        val api = this.api ?: return
        val state = current() ?: return
        _actionState.value = DetailAction.Retranscribing

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A blank instruction sends the default request, and any other instruction is
                // trimmed. Example: "  fix dates " becomes "fix dates".
                val body = if (instruction.isBlank()) {
                    RetranscribeRequest()
                } else {
                    RetranscribeRequest(instruction.trim())
                }
                val response = api.retranscribe(state.id, body).execute()
                if (response.isSuccessful) {
                    logger.info(TAG, "Retranscribe requested for ${state.id}")
                    // Success returns to Idle without reloading, so uiState keeps the old text.
                    _actionState.value = DetailAction.Idle
                } else {
                    onActionError(state.id, "retranscribe", response.code())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.error(TAG, "Retranscribe failed for ${state.id}", e)
                _actionState.value = DetailAction.Failed(e.message ?: "Connection failed", null)
            }
        }
    }

    /** Discards the entry. */
    fun discard() {
        val api = this.api ?: return
        val state = current() ?: return
        _actionState.value = DetailAction.Discarding

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = api.discardEntry(state.id).execute()
                if (response.isSuccessful) {
                    logger.info(TAG, "Discarded ${state.id}")
                    // Discarded is set only on a success response, and the entry state is not
                    // cleared.
                    _actionState.value = DetailAction.Discarded
                } else {
                    onActionError(state.id, "discard", response.code())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.error(TAG, "Discard failed for ${state.id}", e)
                _actionState.value = DetailAction.Failed(e.message ?: "Connection failed", null)
            }
        }
    }

    private fun onActionError(id: String, action: String, code: Int?) {
        // Example: action "file", id "abc", code 404 gives "Failed to file entry abc (404)", while
        // a null code adds no suffix.
        val message = "Failed to $action entry $id${code?.let { " ($it)" } ?: ""}"
        logger.error(TAG, message)
        _actionState.value = DetailAction.Failed(message, code)
    }

    /** Resets the action state to idle. */
    fun clearAction() {
        // Used to dismiss a Filed, Failed or other finished action, since nothing here resets it
        // on its own.
        _actionState.value = DetailAction.Idle
    }

    companion object {
        private const val TAG = "ReviewDetailVM"
    }
}
