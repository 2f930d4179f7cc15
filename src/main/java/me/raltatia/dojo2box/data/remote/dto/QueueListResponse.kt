/*
 * Decodes a queue listing: BananaboxQueueItem entries plus a separate integer total.
 */
package me.raltatia.dojo2box.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class QueueListResponse(
    val items: List<BananaboxQueueItem>,
    val total: Int,
)
