/*
 * Serializable body with a single optional instruction string that defaults to null.
 */
package me.raltatia.dojo2box.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RetranscribeRequest(
    val instruction: String? = null,
)
