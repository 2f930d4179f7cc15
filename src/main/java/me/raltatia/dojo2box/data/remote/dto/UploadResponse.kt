/*
 * Holds an upload reply's id and status, decoded through kotlinx.serialization.
 */
package me.raltatia.dojo2box.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(
    val id: String,
    val status: String
)
