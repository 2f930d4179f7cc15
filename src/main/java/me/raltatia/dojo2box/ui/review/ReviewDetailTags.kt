/*
 * Holds fixed string keys for the review detail screen's fields, buttons, notices and confirm
 * controls, one constant per element. Each value is unique and carries the same screen prefix.
 * Renaming a value breaks any lookup that still uses the old string.
 */
package me.raltatia.dojo2box.ui.review

/** Stable testTags for the review detail screen. */
internal object ReviewDetailTags {
    const val TEXT_FIELD = "review-detail-text-field"
    const val DATE_FIELD = "review-detail-date-field"
    const val MARKER_COUNT = "review-detail-marker-count"
    const val SAVE_BUTTON = "review-detail-save-button"
    const val FILE_BUTTON = "review-detail-file-button"
    const val DISCARD_BUTTON = "review-detail-discard-button"
    /**
     * The confirm tags are values separate from FILE_BUTTON, DISCARD_BUTTON and
     * RETRANSCRIBE_BUTTON, so each confirming control can be found apart from the button with the
     * matching action name.
     */
    const val FILE_CONFIRM_BUTTON = "review-detail-file-confirm-button"
    const val DISCARD_CONFIRM_BUTTON = "review-detail-discard-confirm-button"
    const val RETRANSCRIBE_BUTTON = "review-detail-retranscribe-button"
    const val RETRANSCRIBE_CONFIRM_BUTTON = "review-detail-retranscribe-confirm-button"
    const val RETRANSCRIBE_FIELD = "review-detail-retranscribe-field"
    const val ACTION_ERROR = "review-detail-action-error"
    const val CONFLICT_NOTICE = "review-detail-conflict-notice"
    const val FILE_TITLE_FIELD = "review-detail-file-title-field"
    const val FILE_FOLDER_FIELD = "review-detail-file-folder-field"
    const val PREVIOUS_MARKER_BUTTON = "review-detail-previous-marker-button"
    const val NEXT_MARKER_BUTTON = "review-detail-next-marker-button"
}
