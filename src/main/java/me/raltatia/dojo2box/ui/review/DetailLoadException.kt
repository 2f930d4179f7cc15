package me.raltatia.dojo2box.ui.review

/**
 * Fehler beim Laden eines Eintrags. [httpCode] ist der HTTP-Status, falls der Server antwortete,
 * sonst null. [retryAfterOverrideSec] trägt einen expliziten Retry-After bzw. null für den
 * normalen Backoff.
 */
class DetailLoadException(val httpCode: Int?, val retryAfterOverrideSec: Int?, message: String) : Exception(message)
