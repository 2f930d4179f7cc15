/*
 * Closed set of canvas UI states, so a when over it can be exhaustive without an else branch.
 */
package me.raltatia.dojo2box.ui.capture

// ---------------------------------------------------------------------------
// UI state
// ---------------------------------------------------------------------------

sealed interface CanvasUiState {
    /**
     * These three states are data-free singletons, while the three classes below each carry one
     * string.
     */
    data object Editing : CanvasUiState
    data object Exporting : CanvasUiState
    data object Uploading : CanvasUiState
    data class Done(val queueId: String) : CanvasUiState
    data class SavedToOutbox(val outboxId: String) : CanvasUiState
    data class Error(val message: String) : CanvasUiState
}
