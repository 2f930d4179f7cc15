package me.raltatia.dojo2box.data.upload

import me.raltatia.dojo2core.net.wireJson
import me.raltatia.dojo2core.sync.OutboxMetaCodec

/**
 * Codec for [OutboxEntryMeta]. Uses the shared wire `Json` instance. Stateless, kept as a
 * singleton.
 */
object OutboxEntryMetaCodec : OutboxMetaCodec<OutboxEntryMeta> {
    override fun encode(meta: OutboxEntryMeta): String =
        wireJson.encodeToString(OutboxEntryMeta.serializer(), meta)

    /**
     * Throws SerializationException when the text is not valid JSON for OutboxEntryMeta.
     */
    override fun decode(text: String): OutboxEntryMeta =
        wireJson.decodeFromString(OutboxEntryMeta.serializer(), text)
}
