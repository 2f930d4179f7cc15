package me.raltatia.dojo2box.ui.review

import me.raltatia.dojo2core.net.parseRetryAfter
import okhttp3.Response

/** Retry-After seconds from a 503 response, or null for any other code or a missing header. */
internal fun retryAfterOverride(code: Int, raw: Response): Int? =
    if (code == 503) parseRetryAfter(raw)?.toInt() else null
