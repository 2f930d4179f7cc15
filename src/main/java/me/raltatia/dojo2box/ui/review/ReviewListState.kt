package me.raltatia.dojo2box.ui.review

import me.raltatia.dojo2box.data.remote.dto.BananaboxQueueItem

data class ReviewListState(
    val status: String,
    val items: List<BananaboxQueueItem>,
    val total: Int,
    val loadingMore: Boolean = false,
) {
    /**
     * Drives paging: for example, 50 loaded of a total of 120 means more pages remain. The total
     * is never set below the loaded count, so this never goes negative.
     */
    val hasMore: Boolean get() = items.size < total

    /** Slice for the file-all bulk action: transcribed items whose date is present. */
    val fileable: List<BananaboxQueueItem>
        get() = items.filter {
            // Both date checks must hold. An item with an entry date but flagged as missing one is
            // still left out.
            it.status == "transcribed" && !it.dateMissing && it.entryDate != null
        }
}
