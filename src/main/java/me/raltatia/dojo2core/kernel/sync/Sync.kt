package me.raltatia.dojo2core.kernel.sync

/** A server's entity tag for one revision of a value. */
data class ETag(val value: String)

/** A remote value that is read with its [ETag] and written only against the ETag it was read with. */
interface ConflictResource<T> {
    suspend fun fetch(): Pair<T, ETag>

    suspend fun save(value: T, etag: ETag): SaveOutcome
}

sealed interface SaveOutcome {
    data class Success(val etag: ETag) : SaveOutcome

    /** The ETag was stale: someone else changed the value. */
    data object Conflict : SaveOutcome

    /** The server wants a precondition (If-Match) that the request lacked. */
    data object PreconditionRequired : SaveOutcome

    data class ServerError(val code: Int, val message: String) : SaveOutcome
}

sealed interface UploadOutcome {
    data class Success(val queueId: String) : UploadOutcome

    /** The server could not be reached; the same upload may work later. */
    data class NetworkError(val message: String) : UploadOutcome

    /** The server answered but refused the upload. */
    data class ServerError(val message: String) : UploadOutcome
}

fun interface Uploader<T> {
    suspend fun upload(payload: T): UploadOutcome
}
