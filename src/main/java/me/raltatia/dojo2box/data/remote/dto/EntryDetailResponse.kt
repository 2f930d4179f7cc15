/*
 * Holds one entry's detail as decoded from JSON by kotlinx.serialization, with snake_case keys
 * mapped onto Kotlin property names.
 */
package me.raltatia.dojo2box.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Properties with defaults may be missing from the JSON, but decoding throws if id, text,
 * image_path, status, created_at or etag is absent.
 */
@Serializable
data class EntryDetailResponse(
    val id: String,
    val text: String,
    val metadata: Map<String, JsonElement> = emptyMap(),
    @SerialName("image_path") val imagePath: String,
    val status: String,
    @SerialName("entry_date") val entryDate: String? = null,
    @SerialName("date_missing") val dateMissing: Boolean = false,
    @SerialName("created_at") val createdAt: String,
    @SerialName("processed_at") val processedAt: String? = null,
    val etag: String,
    val instruction: String? = null,
)
