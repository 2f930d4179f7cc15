/*
 * Update payload for an entry; text and date each default to null, so either may be left unset.
 */
package me.raltatia.dojo2box.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EntryUpdateRequest(
    val text: String? = null,
    @SerialName("entry_date") val entryDate: String? = null,
)
