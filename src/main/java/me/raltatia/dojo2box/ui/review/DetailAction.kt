/*
 * Models the progress of one detail-screen action: idle, a running step, then a filed path,
 * discard completion, or failure.
 */
package me.raltatia.dojo2box.ui.review

sealed interface DetailAction {
    data object Idle : DetailAction

    data object Retranscribing : DetailAction

    /** Löschen / Verwerfen läuft. */
    data object Discarding : DetailAction

    /** Löschen / Verwerfen erfolgreich durchgelaufen. */
    data object Discarded : DetailAction

    data object Saving : DetailAction

    data object Filing : DetailAction

    data class Filed(val filedPath: String) : DetailAction

    /**
     * httpCode defaults to null when the failure carries no HTTP status.
     */
    data class Failed(val message: String, val httpCode: Int? = null) : DetailAction
}
