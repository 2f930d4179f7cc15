/*
 * Decoded reply to an entry update carrying id, status and etag, all required non-null strings.
 */
package me.raltatia.dojo2box.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class EntryUpdateResponse(
    val id: String,
    val status: String,
    val etag: String,
)
