/*
 * Request body with a required title and destination folder, the folder serialized under key
 * destination_folder.
 */
package me.raltatia.dojo2box.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FileEntryRequest(
    @SerialName("destination_folder") val destinationFolder: String,
    val title: String,
)
