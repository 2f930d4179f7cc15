/*
 * Holds four integer counts decoded with kotlinx.serialization; total is read as given, not
 * computed from the others.
 */
package me.raltatia.dojo2box.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BananaboxStatusResponse(
    val queued: Int,
    val processing: Int,
    val transcribed: Int,
    val total: Int,
)
