package me.raltatia.dojo2box.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.state.MotionLevel
import me.raltatia.dojo2core.platform.settings.CoreSettingsStore

/**
 * Persists server URL/API key/motion level through the shared [CoreSettingsStore], plus the
 * Dojo2Box-specific default destination folder, behind a single [BoxSettingsRepository].
 */
class SettingsStore(
    private val dataStore: DataStore<Preferences>,
    private val logger: DojoLogger? = null,
) : BoxSettingsRepository {

    private val core: CoreSettingsStore = CoreSettingsStore(dataStore, logger)

    /**
     * Renaming this key string orphans previously saved folders.
     */
    internal val defaultDestinationFolderKey = stringPreferencesKey("default_destination_folder")

    /**
     * combine emits nothing until both flows have emitted once. Both read the same dataStore, so a
     * folder write also re-emits the unchanged core values.
     */
    override val settings: Flow<SettingsState> =
        combine(
            core.settings,
            dataStore.data.map { prefs ->
                prefs[defaultDestinationFolderKey] ?: DEFAULT_DESTINATION_FOLDER
            },
        ) { coreSettings, defaultFolder ->
            SettingsState(
                serverUrl = coreSettings.serverUrl,
                apiKey = coreSettings.apiKey,
                motionLevel = coreSettings.motionLevel,
                defaultDestinationFolder = defaultFolder,
            )
        }

    // Falls back to the shared default logger when none was injected.
    private fun logger(): DojoLogger = logger ?: DojoLogger.default

    override suspend fun saveServerUrl(url: String): Result<Unit> = core.saveServerUrl(url)

    override suspend fun saveApiKey(key: String): Result<Unit> = core.saveApiKey(key)

    override suspend fun clearApiKey(): Result<Unit> = core.clearApiKey()

    override suspend fun saveMotionLevel(level: MotionLevel): Result<Unit> = core.saveMotionLevel(level)

    /**
     * safeSave is inline, which is what lets this non-suspend lambda call the suspending
     * dataStore.edit.
     */
    override suspend fun saveDefaultDestinationFolder(folder: String): Result<Unit> =
        safeSave(logger(), TAG, "Failed to persist default destination folder") {
            dataStore.edit { prefs -> prefs[defaultDestinationFolderKey] = folder }
        }
}

/** Default destination folder used when none has been saved. */
const val DEFAULT_DESTINATION_FOLDER: String = "20_Atoms"

private const val TAG = "SettingsStore"

/**
 * Runs [block], wrapping any thrown non-cancellation exception into `Result.failure` (logging it via [logger]).
 * Re-throws [CancellationException] so structured concurrency is preserved.
 */
inline fun <T> safeSave(
    logger: DojoLogger,
    tag: String,
    errorMessage: String,
    block: () -> T,
): Result<T> =
    try {
        Result.success(block())
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so this catch must stay before the general
        // one. Otherwise a cancelled save would be logged and returned as a failure instead of
        // cancelling the caller.
        throw e
    } catch (e: Exception) {
        logger.error(tag, errorMessage, e)
        Result.failure(e)
    }
