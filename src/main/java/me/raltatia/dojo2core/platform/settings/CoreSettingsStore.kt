package me.raltatia.dojo2core.platform.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.settings.CoreSettings
import me.raltatia.dojo2core.kernel.state.MotionLevel

private val storeLock = Any()
private var store: Pair<Context, DataStore<Preferences>>? = null

/**
 * The application's one settings DataStore: DataStore refuses two instances on one file, and the
 * app, its worker and its widget all read it.
 */
fun Context.coreSettingsDataStore(): DataStore<Preferences> = synchronized(storeLock) {
    val app = applicationContext
    store?.takeIf { it.first === app }?.second
        ?: PreferenceDataStoreFactory.create { app.preferencesDataStoreFile("core_settings") }
            .also { store = app to it }
}

/** Reads and writes the [CoreSettings] in [dataStore]; each write answers a [Result]. */
class CoreSettingsStore(
    private val dataStore: DataStore<Preferences>,
    private val logger: DojoLogger? = null,
) {
    private val serverUrlKey = stringPreferencesKey("server_url")
    private val apiKeyKey = stringPreferencesKey("api_key")
    private val motionLevelKey = stringPreferencesKey("motion_level")

    val settings: Flow<CoreSettings> = dataStore.data.map { prefs ->
        CoreSettings(
            serverUrl = prefs[serverUrlKey],
            apiKey = prefs[apiKeyKey],
            motionLevel = prefs[motionLevelKey]?.let { name -> MotionLevel.entries.find { it.name == name } },
        )
    }

    suspend fun saveServerUrl(url: String): Result<Unit> = save("server URL") { it[serverUrlKey] = url }

    suspend fun saveApiKey(key: String): Result<Unit> = save("API key") { it[apiKeyKey] = key }

    suspend fun clearApiKey(): Result<Unit> = save("API key") { it.remove(apiKeyKey) }

    suspend fun saveMotionLevel(level: MotionLevel): Result<Unit> =
        save("motion level") { it[motionLevelKey] = level.name }

    private suspend fun save(what: String, change: (MutablePreferences) -> Unit): Result<Unit> =
        try {
            dataStore.edit(change)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            (logger ?: DojoLogger.default).error(TAG, "Failed to persist $what", e)
            Result.failure(e)
        }

    private companion object {
        const val TAG = "CoreSettingsStore"
    }
}
