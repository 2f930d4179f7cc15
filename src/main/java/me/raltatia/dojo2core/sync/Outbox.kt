package me.raltatia.dojo2core.sync

import androidx.work.ListenableWorker
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.sync.UploadOutcome
import me.raltatia.dojo2core.kernel.sync.Uploader

/** What the outbox keeps beside each payload. */
interface OutboxMeta {
    val id: String
    val createdAtMillis: Long
}

interface OutboxMetaCodec<M> {
    fun encode(meta: M): String

    fun decode(text: String): M
}

/**
 * Payloads waiting for upload, kept on disk in [dir] so they survive a restart: `<id>.bin` holds
 * the bytes and `<id>.meta` the encoded meta, written last, so only complete entries are listed.
 */
class Outbox<M : OutboxMeta>(
    private val dir: File,
    private val codec: OutboxMetaCodec<M>,
    private val logger: DojoLogger,
) {
    /** Stores [bytes] with [meta] and answers the entry's id. */
    fun save(bytes: ByteArray, meta: M): String {
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Cannot create outbox folder $dir")
        writeAtomically(payloadFile(meta.id)) { it.writeBytes(bytes) }
        writeAtomically(metaFile(meta.id)) { it.writeText(codec.encode(meta)) }
        logger.info(TAG, "Saved ${meta.id} (${bytes.size} bytes)")
        return meta.id
    }

    /** The stored entries, oldest first; one whose meta cannot be read is skipped. */
    fun entries(): List<M> =
        dir.listFiles { f -> f.name.endsWith(META) }.orEmpty().mapNotNull { file ->
            try {
                codec.decode(file.readText())
            } catch (e: Exception) {
                logger.error(TAG, "Unreadable outbox entry ${file.name}", e)
                null
            }
        }.sortedBy { it.createdAtMillis }

    fun read(id: String): ByteArray? = payloadFile(id).takeIf { it.isFile }?.readBytes()

    fun remove(id: String) {
        metaFile(id).delete()
        payloadFile(id).delete()
    }

    private fun payloadFile(id: String) = File(dir, id + PAYLOAD)

    private fun metaFile(id: String) = File(dir, id + META)

    private fun writeAtomically(target: File, write: (File) -> Unit) {
        val tmp = File(dir, target.name + ".tmp")
        write(tmp)
        if (!tmp.renameTo(target)) throw IOException("Cannot store ${target.name}")
    }

    private companion object {
        const val TAG = "Outbox"
        const val PAYLOAD = ".bin"
        const val META = ".meta"
    }
}

/** How one drain went; [networkFailures] entries are still waiting because the server was unreachable. */
data class DrainResult(val uploaded: Int, val failed: Int, val networkFailures: Int)

/** Uploads every stored entry; an uploaded entry is removed, one that fails stays for the next run. */
class OutboxDrainer<M : OutboxMeta>(
    private val outbox: Outbox<M>,
    private val uploader: Uploader<ByteArray>,
    private val logger: DojoLogger,
) {
    suspend fun drain(): DrainResult {
        var uploaded = 0
        var failed = 0
        var networkFailures = 0
        for (meta in outbox.entries()) {
            val bytes = outbox.read(meta.id) ?: continue
            when (val outcome = uploader.upload(bytes)) {
                is UploadOutcome.Success -> {
                    outbox.remove(meta.id)
                    uploaded++
                    logger.info(TAG, "Uploaded ${meta.id} -> ${outcome.queueId}")
                }
                is UploadOutcome.NetworkError -> {
                    networkFailures++
                    logger.warn(TAG, "Kept ${meta.id}: ${outcome.message}")
                }
                is UploadOutcome.ServerError -> {
                    failed++
                    logger.warn(TAG, "Kept ${meta.id}: ${outcome.message}")
                }
            }
        }
        return DrainResult(uploaded, failed, networkFailures)
    }

    private companion object {
        const val TAG = "OutboxDrainer"
    }
}

/**
 * The body of an outbox-drain worker: without a server URL nothing is sent and the work retries
 * later; otherwise it builds the API for the URL and drains through it, retrying while entries
 * are left after a network failure.
 */
suspend fun <A> runOutboxDrainWork(
    tag: String,
    logger: DojoLogger,
    baseUrl: () -> String?,
    bananaboxApiFor: (String) -> A,
    drainWithApi: suspend (A) -> DrainResult,
): ListenableWorker.Result {
    val url = baseUrl()?.takeIf { it.isNotBlank() } ?: run {
        logger.info(tag, "No server URL set; outbox kept")
        return ListenableWorker.Result.retry()
    }
    val api = try {
        bananaboxApiFor(url)
    } catch (e: IllegalArgumentException) {
        logger.warn(tag, "Malformed server URL; outbox kept")
        return ListenableWorker.Result.retry()
    }
    return try {
        val result = drainWithApi(api)
        logger.info(tag, "Drain: ${result.uploaded} uploaded, ${result.failed + result.networkFailures} kept")
        if (result.networkFailures > 0) ListenableWorker.Result.retry() else ListenableWorker.Result.success()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error(tag, "Drain failed", e)
        ListenableWorker.Result.retry()
    }
}
