package me.raltatia.dojo2box.ui.capture

/**
 * Immutable snapshot of the capture-screen state.
 *
 * @property pages       Pages captured so far.
 * @property nextPageId  Id to assign to the next captured page.
 */
data class CaptureState(
    val pages      : List<CapturedPage> = emptyList(),
    val nextPageId : Int                = 0,
)
