/*
 * Builds a one-off API client from saved settings and fetches the two widget counts. Every failure
 * becomes a placeholder state. buildWidgetApi reads the settings once and returns null when the
 * URL or key is missing or the URL is rejected. fetchWidgetCounts maps that null to the
 * placeholder, so callers can pass one result straight into the other.
 */
package me.raltatia.dojo2box.widget

import android.content.Context
import kotlinx.coroutines.flow.first
import me.raltatia.dojo2box.BuildConfig
import me.raltatia.dojo2box.data.remote.BananaboxApi
import me.raltatia.dojo2box.data.settings.SettingsStore
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.net.ApiClient
import me.raltatia.dojo2core.net.ValueClassConverterRegistry
import me.raltatia.dojo2core.net.wireJson
import me.raltatia.dojo2core.platform.settings.coreSettingsDataStore
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.CancellationException

private const val TAG = "DojoBoxWidget"

/**
 * Fetch the current widget counts.
 *
 * - [api] null (unconfigured) → placeholder.
 * - Non-2xx / transport error → placeholder (the failure is logged).
 * - Cancellation is rethrown.
 * - Success → counts as strings.
 */
suspend fun fetchWidgetCounts(
    api: BananaboxApi?,
    logger: DojoLogger = DojoLogger.default,
): WidgetCountsState {
    if (api == null) return WidgetCountsState.placeholder()
    return try {
        // execute() runs the request synchronously, so this suspend function does not return until
        // the response or an exception arrives.
        val resp = api.getStatus().execute()
        val body = resp.body()
        // Both checks are needed. A 2xx reply with no body also lands on the placeholder, and its
        // status code is logged.
        if (resp.isSuccessful && body != null) {
            WidgetCountsState.from(body)
        } else {
            logger.warn(TAG, "Widget counts fetch failed (${resp.code()})")
            WidgetCountsState.placeholder()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error(TAG, "Widget counts fetch failed", e)
        WidgetCountsState.placeholder()
    }
}

/**
 * Build a transient [BananaboxApi] from current settings for a one-off widget
 * refresh, or null if no server URL / API key is configured or the URL is
 * malformed.
 */
suspend fun buildWidgetApi(
    context: Context,
    logger: DojoLogger = DojoLogger.default,
): BananaboxApi? {
    // first() takes one snapshot of the settings flow rather than observing later changes.
    val settings = SettingsStore(context.coreSettingsDataStore(), logger)
        .settings.first()
    // A blank value counts as missing. For example, a URL of "  " returns null.
    val url = settings.serverUrl?.takeIf { it.isNotBlank() } ?: return null
    val apiKey = settings.apiKey?.takeIf { it.isNotBlank() } ?: return null
    return try {
        val client = ApiClient.buildHttpClient(
            apiKeyProvider = { apiKey },
            logger = logger,
            debug = BuildConfig.DEBUG,
        )
        // Retrofit tries converter factories in the order they are added, so the value-class
        // registry gets the first chance before JSON.
        val retrofit = Retrofit.Builder()
            .baseUrl(ApiClient.normaliseBaseUrl(url))
            .client(client)
            .addConverterFactory(ValueClassConverterRegistry.empty)
            .addConverterFactory(
                wireJson.asConverterFactory(
                    "application/json".toMediaType(),
                ),
            )
            .build()
        retrofit.create(BananaboxApi::class.java)
    } catch (e: IllegalArgumentException) {
        logger.warn(TAG, "Widget: malformed server URL — treating as unconfigured")
        null
    }
}
