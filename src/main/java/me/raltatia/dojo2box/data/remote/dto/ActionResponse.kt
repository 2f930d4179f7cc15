/*
 * Holds the id and status returned by retranscribe and discard.
 */
package me.raltatia.dojo2box.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ActionResponse(
    val id: String,
    val status: String,
)
