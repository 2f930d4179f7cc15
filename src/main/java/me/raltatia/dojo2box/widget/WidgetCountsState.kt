package me.raltatia.dojo2box.widget

import me.raltatia.dojo2box.data.remote.dto.BananaboxStatusResponse

/** The placeholder glyph shown when there is no data to display. */
const val WIDGET_COUNTS_PLACEHOLDER = "—"

/**
 * The "what the widget shows" snapshot: two status labels + whether the
 * capture button is enabled. Holds only display strings + a boolean.
 */
data class WidgetCountsState(
    val queuedText: String,
    val awaitingReviewText: String,
    val captureEnabled: Boolean = true,
) {
    /**
     * Both states leave capture enabled. from() maps queued to queuedText and transcribed to
     * awaitingReviewText, so queued=3, transcribed=5 gives "3" and "5".
     */
    companion object {
        /** Blank state: both labels [WIDGET_COUNTS_PLACEHOLDER]. */
        fun placeholder() =
            WidgetCountsState(
                queuedText = WIDGET_COUNTS_PLACEHOLDER,
                awaitingReviewText = WIDGET_COUNTS_PLACEHOLDER,
            )

        /** Map a backend status response into the label strings + capture enabled. */
        fun from(response: BananaboxStatusResponse) =
            WidgetCountsState(
                queuedText = response.queued.toString(),
                awaitingReviewText = response.transcribed.toString(),
                captureEnabled = true,
            )
    }
}
