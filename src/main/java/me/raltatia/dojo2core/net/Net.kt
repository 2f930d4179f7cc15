package me.raltatia.dojo2core.net

import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import me.raltatia.dojo2core.kernel.log.DojoLogger
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Converter
import retrofit2.Retrofit

/** The one JSON set-up for the wire: the server may send keys the DTOs lack. */
val wireJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}

object ApiClient {
    private const val TAG = "ApiClient"

    /** The base URL as Retrofit and the image loader need it: trimmed and ending in "/". */
    fun normaliseBaseUrl(url: String): String = url.trim().let { if (it.endsWith("/")) it else "$it/" }

    /**
     * A client that sends the key from [apiKeyProvider] as `X-API-Key` on every request while the
     * provider gives one, logging each exchange through [logger] when [debug] is on.
     */
    fun buildHttpClient(
        apiKeyProvider: () -> String?,
        logger: DojoLogger?,
        debug: Boolean,
    ): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val key = apiKeyProvider()?.takeIf { it.isNotBlank() }
                val request = chain.request().let { r ->
                    if (key == null) r else r.newBuilder().header("X-API-Key", key).build()
                }
                val response = chain.proceed(request)
                if (debug) {
                    (logger ?: DojoLogger.default).debug(TAG, "${request.method} ${request.url} -> ${response.code}")
                }
                response
            }
            .build()
}

/**
 * Turns value-class parameters (@Path, @Query, @Header) into strings through the unwrapper given
 * for their class; [empty] converts nothing, leaving every type to Retrofit's defaults.
 */
class ValueClassConverterRegistry(
    private val unwrappers: Map<Class<*>, (Any) -> String>,
) : Converter.Factory() {
    override fun stringConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit,
    ): Converter<*, String>? {
        val unwrap = unwrappers[type as? Class<*> ?: return null] ?: return null
        return Converter<Any, String> { unwrap(it) }
    }

    companion object {
        val empty = ValueClassConverterRegistry(emptyMap())
    }
}

/**
 * Seconds from the response's `Retry-After` header, given as seconds or as an HTTP date; null when
 * the header is absent or unreadable.
 */
fun parseRetryAfter(response: Response): Long? {
    val raw = response.header("Retry-After")?.trim() ?: return null
    raw.toLongOrNull()?.let { return it.takeIf { s -> s >= 0 } }
    val date = response.headers.getDate("Retry-After") ?: return null
    return maxOf(0L, (date.time - System.currentTimeMillis()) / 1000)
}
