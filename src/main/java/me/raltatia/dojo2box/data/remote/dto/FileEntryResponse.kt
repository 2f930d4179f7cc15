/*
 * Holds one file entry decoded from JSON, mapping the snake_case keys filed_path and
 * attachment_path onto camelCase properties.
 */
package me.raltatia.dojo2box.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FileEntryResponse(
    @SerialName("filed_path") val filedPath: String,
    val status: String,
    @SerialName("attachment_path") val attachmentPath: String,
)
