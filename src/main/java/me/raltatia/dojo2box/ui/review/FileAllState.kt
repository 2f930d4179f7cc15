/*
 * Tracks bulk filing: idle, running, then a summary splitting results into filed and failed.
 */
package me.raltatia.dojo2box.ui.review

sealed interface FileAllState {
    data object Idle : FileAllState

    data object Filing : FileAllState

    data class Summary(val filed: List<String>, val failed: List<FileFailure>) : FileAllState
}
