package me.raltatia.dojo2box.data.upload

import kotlinx.serialization.Serializable
import me.raltatia.dojo2core.sync.OutboxMeta
import java.util.UUID

/**
 * Metadata stored with each pending outbox entry. `@Serializable` to satisfy
 * [me.raltatia.dojo2core.sync.Outbox]'s meta contract.
 */
@Serializable
data class OutboxEntryMeta(
    override val id: String = UUID.randomUUID().toString(),
    override val createdAtMillis: Long = System.currentTimeMillis(),
) : OutboxMeta
