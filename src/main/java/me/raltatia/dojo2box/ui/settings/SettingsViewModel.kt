/*
 * Backs a settings screen. One StateFlow of SettingsUiState holds the editable server URL, API key
 * and destination folder, plus the motion level. It is filled from the repository's settings flow,
 * and edits are written back through the repository. Text edits change only the in-memory state
 * until save() validates the URL and then writes URL, key and folder in that order, stopping at
 * the first failed Result. The motion level is written at once by setMotionLevel and reaches the
 * state only through the settings flow. All writes run in viewModelScope, so pending work is
 * cancelled when the ViewModel is cleared.
 */
package me.raltatia.dojo2box.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.raltatia.dojo2box.data.settings.BoxSettingsRepository
import me.raltatia.dojo2box.data.settings.DEFAULT_DESTINATION_FOLDER
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.state.MotionLevel

class SettingsViewModel(
    private val settingsStore: BoxSettingsRepository,
    private val logger: DojoLogger = DojoLogger.default,
) : ViewModel() {
    /**
     * Each method replaces this value with a copy, so collectors of uiState see every change as a
     * new state object.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        // Collects for the ViewModel's lifetime. If the flow throws, collection ends and the state
        // shows a load failure, and from then on motion level updates from the store no longer
        // arrive.
        viewModelScope.launch {
            try {
                // The first emission fills the editable fields; later ones only refresh the motion level.
                var hydrated = false
                settingsStore.settings.collect { settings ->
                    _uiState.value = if (hydrated) {
                        _uiState.value.copy(motionLevel = settings.motionLevel)
                    } else {
                        hydrated = true
                        _uiState.value.copy(
                            serverUrl = settings.serverUrl ?: "",
                            apiKey = settings.apiKey ?: "",
                            motionLevel = settings.motionLevel,
                            defaultDestinationFolder = settings.defaultDestinationFolder,
                        )
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the scope can end the coroutine; otherwise the
                // general Exception branch below would report it as a load failure.
                throw error
            } catch (error: Exception) {
                logger.error(TAG, "Failed to load settings", error)
                _uiState.value = _uiState.value.copy(
                    saveStatus = SaveStatus.Failed("Could not load saved settings")
                )
            }
        }
    }

    /** An edit clears an old Saved or Failed message; a running save stays Saving until it ends. */
    private fun statusAfterEdit(): SaveStatus =
        if (_uiState.value.saveStatus == SaveStatus.Saving) SaveStatus.Saving else SaveStatus.Idle

    /**
     * Edits only change the in-memory draft; nothing is persisted until save() runs.
     */
    fun onServerUrlChanged(url: String) {
        _uiState.value = _uiState.value.copy(serverUrl = url, saveStatus = statusAfterEdit())
    }

    fun onApiKeyChanged(key: String) {
        _uiState.value = _uiState.value.copy(apiKey = key, saveStatus = statusAfterEdit())
    }

    fun onDefaultDestinationFolderChanged(folder: String) {
        _uiState.value = _uiState.value.copy(
            defaultDestinationFolder = folder,
            saveStatus = statusAfterEdit(),
        )
    }

    /**
     * Validates and persists a snapshot of the current fields. The snapshot taken here is what
     * gets written, so text typed while the save runs is not saved.
     */
    fun save() {
        val state = _uiState.value

        if (state.serverUrl.isBlank()) {
            _uiState.value = state.copy(saveStatus = SaveStatus.Failed("Server URL is required"))
            return
        }
        if (!state.serverUrl.startsWith("http://") && !state.serverUrl.startsWith("https://")) {
            _uiState.value = state.copy(
                saveStatus = SaveStatus.Failed("Server URL must start with http:// or https://")
            )
            return
        }

        // Saving is set before the coroutine starts, so statusAfterEdit keeps it through edits
        // until one of the branches below replaces it.
        _uiState.value = state.copy(saveStatus = SaveStatus.Saving)
        viewModelScope.launch {
            // Each write returns a Result and a failure returns early, so writes that already
            // succeeded stay stored; for example, a failed key write leaves the new URL saved.
            val urlResult = settingsStore.saveServerUrl(state.serverUrl)
            if (urlResult.isFailure) {
                val error = urlResult.exceptionOrNull()
                logger.error(TAG, "Failed to save server URL", error)
                _uiState.value = _uiState.value.copy(
                    saveStatus = SaveStatus.Failed(
                        "Failed to save server URL: ${error?.message ?: "unknown error"}"
                    )
                )
                return@launch
            }

            // A blank key removes the stored key instead of saving an empty string.
            val keyResult = if (state.apiKey.isNotBlank()) {
                settingsStore.saveApiKey(state.apiKey)
            } else {
                settingsStore.clearApiKey()
            }
            if (keyResult.isFailure) {
                val error = keyResult.exceptionOrNull()
                logger.error(TAG, "Failed to save API key", error)
                _uiState.value = _uiState.value.copy(
                    saveStatus = SaveStatus.Failed(
                        "Failed to save API key: ${error?.message ?: "unknown error"}"
                    )
                )
                return@launch
            }

            // A blank folder is saved as "20_Atoms", and the field is then set to that value unless
            // it was edited during the save.
            val folderToSave = state.defaultDestinationFolder.ifBlank { DEFAULT_DESTINATION_FOLDER }
            val folderResult = settingsStore.saveDefaultDestinationFolder(folderToSave)
            if (folderResult.isFailure) {
                val error = folderResult.exceptionOrNull()
                logger.error(TAG, "Failed to save default destination folder", error)
                _uiState.value = _uiState.value.copy(
                    saveStatus = SaveStatus.Failed(
                        "Failed to save default destination folder: ${error?.message ?: "unknown error"}"
                    )
                )
                return@launch
            }

            // A full save also clears any earlier motion save error. Edits made during the save
            // were not written, so they leave the status Idle instead of Saved.
            val current = _uiState.value
            // Compares the live fields with the snapshot. Example: the snapshot folder is blank
            // and the user touches nothing, so the field becomes the default folder and the status
            // becomes Saved. If the user types "Inbox" during the save, the field keeps "Inbox"
            // and the status becomes Idle.
            val edited = current.serverUrl != state.serverUrl || current.apiKey != state.apiKey ||
                current.defaultDestinationFolder != state.defaultDestinationFolder
            _uiState.value = current.copy(
                defaultDestinationFolder =
                    if (current.defaultDestinationFolder == state.defaultDestinationFolder) folderToSave else current.defaultDestinationFolder,
                saveStatus = if (edited) SaveStatus.Idle else SaveStatus.Saved,
                motionSaveError = null,
            )
        }
    }

    fun setMotionLevel(level: MotionLevel) {
        viewModelScope.launch {
            // The motion level in uiState is not set here; it changes only when the settings flow
            // emits the stored value. This coroutine only sets or clears motionSaveError.
            val result = settingsStore.saveMotionLevel(level)
            if (result.isFailure) {
                val error = result.exceptionOrNull()
                logger.error(TAG, "Failed to save motion level", error)
                _uiState.value = _uiState.value.copy(
                    motionSaveError = "Failed to save motion preference: ${error?.message ?: "unknown error"}",
                )
            } else if (_uiState.value.motionSaveError != null) {
                _uiState.value = _uiState.value.copy(motionSaveError = null)
            }
        }
    }

    companion object {
        private const val TAG = "SettingsViewModel"
    }
}
