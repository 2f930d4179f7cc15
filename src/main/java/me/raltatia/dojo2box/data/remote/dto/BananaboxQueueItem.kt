/*
 * Describes one queue entry as kotlinx.serialization decodes it from JSON, with snake_case keys
 * mapped to camelCase properties.
 */
package me.raltatia.dojo2box.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, image, status and created_at are required when decoding; absent optional keys fall back
 * to null, or false for date_missing.
 */
@Serializable
data class BananaboxQueueItem(
    val id: String,
    val image: String,
    val status: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("processed_at") val processedAt: String? = null,
    @SerialName("entry_date") val entryDate: String? = null,
    @SerialName("date_missing") val dateMissing: Boolean = false,
    @SerialName("entry_path") val entryPath: String? = null,
    val error: String? = null,
    val preview: String? = null
)
