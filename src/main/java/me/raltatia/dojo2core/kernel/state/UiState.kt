package me.raltatia.dojo2core.kernel.state

/** What a screen shows of a remote value. */
sealed interface UiState<out T> {
    /** No server is set up, so nothing can be loaded. */
    data object NotConfigured : UiState<Nothing>

    data object Loading : UiState<Nothing>

    data class Error(
        val message: String,
        val httpCode: Int? = null,
        val retryAfterSec: Int? = null,
        val detail: String? = null,
    ) : UiState<Nothing>

    data class Success<out T>(val data: T) : UiState<T>
}

private const val MAX_BACKOFF_SEC = 60

/** Wait before retry [attempt] (1, 2, 3…): 2, 4, 8, 16, 32 seconds, then capped at a minute. */
fun retryBackoffSec(attempt: Int): Int =
    minOf(MAX_BACKOFF_SEC, 2 shl (attempt - 1).coerceIn(0, 5))
