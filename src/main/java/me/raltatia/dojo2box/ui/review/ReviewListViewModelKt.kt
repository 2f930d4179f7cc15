package me.raltatia.dojo2box.ui.review

import me.raltatia.dojo2core.net.parseRetryAfter
import okhttp3.Response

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
    // Null when the header is absent or cannot be parsed, so the caller falls back to the backoff.
    return parseRetryAfter(raw)?.toInt()
}
