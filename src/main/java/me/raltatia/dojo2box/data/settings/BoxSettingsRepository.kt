/*
 * Exposes current settings as a Flow of SettingsState and updates a single setting per suspend
 * call, each reporting success or failure as Result<Unit>.
 */
package me.raltatia.dojo2box.data.settings

import kotlinx.coroutines.flow.Flow
import me.raltatia.dojo2core.kernel.state.MotionLevel

interface BoxSettingsRepository {
    val settings: Flow<SettingsState>
    suspend fun saveApiKey(key: String): Result<Unit>
    suspend fun clearApiKey(): Result<Unit>
    suspend fun saveServerUrl(url: String): Result<Unit>
    suspend fun saveMotionLevel(level: MotionLevel): Result<Unit>
    suspend fun saveDefaultDestinationFolder(folder: String): Result<Unit>
}
