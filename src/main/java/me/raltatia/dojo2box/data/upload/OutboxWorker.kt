/*
 * Drains the on-disk upload outbox once per WorkManager run. OutboxWorker.doWork hands the
 * application context to runOutboxDrain and returns whatever Result that produces. runOutboxDrain
 * reads one settings snapshot and passes runOutboxDrainWork three lambdas: one for the server URL,
 * one that builds a Retrofit BananaboxApi for a URL using the snapshot's API key, and one that
 * drains with that API. Draining opens an Outbox over the "outbox" directory under filesDir, using
 * OutboxEntryMetaCodec, and uploads entries through UploadRepository via an OutboxDrainer.
 */
package me.raltatia.dojo2box.data.upload

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.io.File
import kotlinx.coroutines.flow.first
import me.raltatia.dojo2box.BuildConfig
import me.raltatia.dojo2box.data.remote.BananaboxApi
import me.raltatia.dojo2box.data.settings.SettingsState
import me.raltatia.dojo2box.data.settings.SettingsStore
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.net.ApiClient
import me.raltatia.dojo2core.net.ValueClassConverterRegistry
import me.raltatia.dojo2core.net.wireJson
import me.raltatia.dojo2core.platform.settings.coreSettingsDataStore
import me.raltatia.dojo2core.sync.Outbox
import me.raltatia.dojo2core.sync.OutboxDrainer
import me.raltatia.dojo2core.sync.runOutboxDrainWork
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * WorkManager entry point: drain the on-disk outbox once, then return. The work itself lives in
 * [runOutboxDrain].
 */
class OutboxWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * The Result comes straight from runOutboxDrainWork, so its success or retry outcome is
     * decided there.
     */
    override suspend fun doWork(): Result = runOutboxDrain(applicationContext)

    companion object {
        const val WORK_NAME = "outbox-drain"
    }
}

/**
 * Passed to runOutboxDrainWork as the tag for its log output.
 */
private const val TAG = "OutboxWorker"

/**
 * Body of the outbox-drain worker. Reads the current settings from [SettingsStore] and
 * delegates to [runOutboxDrainWork], which drains the pending outbox entries through an
 * uploader built from [UploadRepository].
 */
internal suspend fun runOutboxDrain(
    context: Context,
    logger: DojoLogger = DojoLogger.default,
): ListenableWorker.Result {
    // first() suspends until the store emits and then takes that single value, so the URL and API
    // key stay fixed for this run even if settings change while it drains.
    val settings = SettingsStore(context.coreSettingsDataStore()).settings.first()
    // Only lambdas are passed, so runOutboxDrainWork decides whether and when to build the API and
    // start draining.
    return runOutboxDrainWork(
        tag = TAG,
        logger = logger,
        baseUrl = { settings.serverUrl },
        bananaboxApiFor = { url -> createBananaboxApi(settings, url) },
        drainWithApi = { api ->
            OutboxDrainer(
                outbox = Outbox(File(context.filesDir, "outbox"), OutboxEntryMetaCodec, logger),
                uploader = UploadRepository(logger).asUploader(api),
                logger = logger,
            ).drain()
        },
    )
}

// Builds the Retrofit client with the configured API key.
internal fun createBananaboxApi(settings: SettingsState, baseUrl: String): BananaboxApi =
    Retrofit.Builder()
        .baseUrl(ApiClient.normaliseBaseUrl(baseUrl))
        .client(ApiClient.buildHttpClient({ settings.apiKey }, null, BuildConfig.DEBUG))
        .addConverterFactory(ValueClassConverterRegistry.empty)
        .addConverterFactory(
            wireJson.asConverterFactory("application/json".toMediaType()),
        )
        .build()
        .create(BananaboxApi::class.java)
