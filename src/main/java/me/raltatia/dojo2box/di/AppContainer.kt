package me.raltatia.dojo2box.di

import android.app.Application
import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import java.io.File
import me.raltatia.dojo2box.data.remote.BananaboxApi
import me.raltatia.dojo2box.data.settings.SettingsState
import me.raltatia.dojo2box.data.settings.SettingsStore
import me.raltatia.dojo2box.data.upload.OutboxEntryMeta
import me.raltatia.dojo2box.data.upload.OutboxEntryMetaCodec
import me.raltatia.dojo2box.data.upload.OutboxWorker
import me.raltatia.dojo2box.data.upload.UploadRepository
import me.raltatia.dojo2box.data.upload.createBananaboxApi
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.settings.CoreSettings
import me.raltatia.dojo2core.platform.settings.coreSettingsDataStore
import me.raltatia.dojo2core.sync.Outbox

/** The app's shared objects, built once in DojoBoxApp.onCreate. */
class AppContainer(private val app: Application) {
    private val logger = DojoLogger.default

    val settingsStore = SettingsStore(app.coreSettingsDataStore(), logger)

    /** The folder and codec OutboxWorker drains. */
    val outbox = Outbox<OutboxEntryMeta>(File(app.filesDir, "outbox"), OutboxEntryMetaCodec, logger)

    val uploadRepository = UploadRepository(logger)

    /** The API the screens were last given (RootScreen publishes it); null while unconfigured. */
    @Volatile
    var bananaboxApi: BananaboxApi? = null

    /** Builds the API for [settings]; throws IllegalArgumentException for a malformed URL. */
    fun buildApi(settings: CoreSettings): BananaboxApi =
        createBananaboxApi(SettingsState(serverUrl = settings.serverUrl, apiKey = settings.apiKey), settings.serverUrl.orEmpty())

    /** Drains the outbox once the device is online. */
    fun scheduleOutboxDrain() {
        val request = OneTimeWorkRequestBuilder<OutboxWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(app)
            .enqueueUniqueWork(OutboxWorker.WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    val workerFactory: WorkerFactory = object : WorkerFactory() {
        override fun createWorker(
            appContext: Context,
            workerClassName: String,
            workerParameters: WorkerParameters,
        ): ListenableWorker? =
            if (workerClassName == OutboxWorker::class.java.name) OutboxWorker(appContext, workerParameters) else null
    }
}
