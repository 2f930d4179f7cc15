/*
 * Immutable canvas snapshot: its pages, a size defaulting to 2000 by 3000, and a UI state that
 * starts at Editing.
 */
package me.raltatia.dojo2box.ui.capture

data class CanvasState(
    val pages: List<CanvasPage> = emptyList(),
    val canvasWidth: Float = 2000f,
    val canvasHeight: Float = 3000f,
    val uiState: CanvasUiState = CanvasUiState.Editing,
)
