package me.raltatia.dojo2box.data.upload

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.raltatia.dojo2box.data.remote.BananaboxApi
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.sync.UploadOutcome
import me.raltatia.dojo2core.kernel.sync.Uploader
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts composite JPEG bytes to Bananabox as the multipart field `image`.
 * Unreachable server or timeout → network failure; any reachable
 * HTTP response that is not a usable success (including 4xx/5xx) → server error.
 * [asUploader] exposes [upload] as an [Uploader].
 */
public class UploadRepository(
    private val logger: DojoLogger = DojoLogger.default,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    public suspend fun upload(api: BananaboxApi, jpegBytes: ByteArray): UploadOutcome =
        withContext(dispatcher) {
            try {
                val body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
                val part = MultipartBody.Part.createFormData("image", "composite.jpg", body)
                // Synchronous execute: a failure to connect or a timeout surfaces here as an
                // IOException.
                val response = api.upload(part).execute()
                if (response.isSuccessful) {
                    // A 2xx with no parsed body, such as a 204, has no id, so it is reported as a
                    // server error, not success.
                    response.body()?.let { UploadOutcome.Success(it.id) }
                        ?: run {
                            logger.error(TAG, "Upload succeeded with an empty body (${response.code()})", null)
                            UploadOutcome.ServerError("Empty response (${response.code()})")
                        }
                } else {
                    // Reachable server rejected the upload (4xx/5xx) → server error, not a network failure.
                    val errText = response.errorBody()?.string() ?: "Unknown error"
                    logger.error(TAG, "Upload rejected (${response.code()}): $errText", null)
                    UploadOutcome.ServerError("Upload failed (${response.code()}): $errText")
                }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown unchanged so it is never turned into an UploadOutcome.
                throw ce
            } catch (e: IOException) {
                // Unknown/unreachable host or timeout → reported as a network error.
                logger.warn(TAG, "Upload unreachable — will retry via outbox: ${e.message}")
                // A null exception message falls back to a fixed text.
                UploadOutcome.NetworkError(e.message ?: "Network error")
            }
        }

    /**
     * Every call from the returned Uploader goes to the same api.
     */
    public fun asUploader(api: BananaboxApi): Uploader<ByteArray> =
        Uploader { payload -> upload(api, payload) }

    public companion object {
        private const val TAG = "UploadRepository"
    }
}
