package me.raltatia.dojo2core.sync

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.sync.ConflictResource
import me.raltatia.dojo2core.kernel.sync.ETag
import me.raltatia.dojo2core.kernel.sync.SaveOutcome

/** The editor's view: the server's value it last saw ([baseline], [etag]) and the user's [draft]. */
data class EditorState<T>(
    val baseline: T,
    val draft: T,
    val etag: String,
    val conflictNotice: String? = null,
)

sealed interface EditorSaveResult {
    /** The draft equals the baseline; nothing was sent. */
    data object NoOp : EditorSaveResult

    data object Saved : EditorSaveResult

    /** The server had changed; its value is the new baseline and the draft is kept. */
    data object Conflict : EditorSaveResult

    data class HardFailure(val message: String) : EditorSaveResult

    data class Failed(val message: String) : EditorSaveResult
}

/** Edits a [ConflictResource] so that a save never overwrites a change it has not seen. */
class ConflictSafeEditor<T>(
    private val resource: ConflictResource<T>,
    private val dispatcher: CoroutineDispatcher,
    private val logger: DojoLogger,
) {
    @Volatile
    var state: EditorState<T>? = null
        private set

    suspend fun load() {
        val (value, etag) = withContext(dispatcher) { resource.fetch() }
        state = EditorState(value, value, etag.value)
    }

    fun editDraft(change: (T) -> T) {
        val current = state ?: return
        state = current.copy(draft = change(current.draft))
    }

    suspend fun save(): EditorSaveResult = withContext(dispatcher) {
        val current = state ?: return@withContext EditorSaveResult.Failed("Nothing loaded")
        if (current.draft == current.baseline) return@withContext EditorSaveResult.NoOp
        when (val outcome = resource.save(current.draft, ETag(current.etag))) {
            is SaveOutcome.Success -> {
                state = current.copy(baseline = current.draft, etag = outcome.etag.value, conflictNotice = null)
                EditorSaveResult.Saved
            }
            SaveOutcome.Conflict -> {
                logger.warn(TAG, "Save refused: the server changed since ${current.etag}")
                val (value, etag) = resource.fetch()
                state = current.copy(baseline = value, etag = etag.value, conflictNotice = CONFLICT_NOTICE)
                EditorSaveResult.Conflict
            }
            SaveOutcome.PreconditionRequired ->
                EditorSaveResult.HardFailure("The server requires the entry's version (If-Match) to save")
            is SaveOutcome.ServerError ->
                EditorSaveResult.Failed("Save failed (${outcome.code}): ${outcome.message}")
        }
    }

    private companion object {
        const val TAG = "ConflictSafeEditor"
        const val CONFLICT_NOTICE =
            "This entry was changed on the server. Your edits are kept; saving again replaces the server's version."
    }
}
