package me.raltatia.dojo2box.ui.review

import me.raltatia.dojo2box.data.remote.dto.EntryDetailResponse

/** Detail state. `draftText`/`draftDate` diverge from `serverText`/`serverDate` as the user types;
 *  `etag` is the sidecar's revision of the loaded entry. */
data class ReviewDetailState(
    val id: String,
    val imagePath: String,
    val status: String,
    val serverText: String,
    val serverDate: String?,
    val draftText: String,
    val draftDate: String,          // "" = no date — user must type one to enable File
    val etag: String,
    val markers: List<MarkerSpan> = emptyList(),
    val markerIndex: Int = -1,      // which marker next/prev-nav is currently on; -1 = none highlighted
    val conflictNotice: String? = null,
) {
    val markerCount: Int get() = markers.size
    /**
     * isValidIsoDate accepts blank, so this isNotBlank check is what makes a date mandatory for
     * filing. A blank draft date can be saved but not filed.
     */
    val canFile: Boolean get() = draftDate.isNotBlank() && isValidIsoDate(draftDate) // a date is required
    /**
     * Saving allows a blank date; only a malformed one blocks it.
     */
    val canSave: Boolean get() = isValidIsoDate(draftDate)

    companion object {
        // The draft starts equal to the server values, and a null entryDate becomes a blank draft
        // date.
        fun from(response: EntryDetailResponse) = ReviewDetailState(
            id = response.id,
            imagePath = response.imagePath,
            status = response.status,
            serverText = response.text,
            serverDate = response.entryDate,
            draftText = response.text,
            draftDate = response.entryDate ?: "",
            etag = response.etag,
            markers = findMarkers(response.text),
            markerIndex = -1,
        )
    }
}
