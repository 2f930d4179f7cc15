package me.raltatia.dojo2box.ui.settings

import me.raltatia.dojo2box.data.settings.DEFAULT_DESTINATION_FOLDER
import me.raltatia.dojo2core.kernel.state.MotionLevel

/**
 * UI state for the settings screen. Two concerns live side by side:
 *
 * * The preferences — editable strings plus the [motionLevel], which is `null` until it resolves.
 * * The transient save lifecycle ([saveStatus]).
 */
data class SettingsUiState(
    /** The server address. Empty by default. */
    val serverUrl: String = "",
    /** The API key. Empty by default. */
    val apiKey: String = "",
    /** The motion level, or `null` while it resolves. */
    val motionLevel: MotionLevel? = null,
    /** The default destination folder. */
    val defaultDestinationFolder: String = DEFAULT_DESTINATION_FOLDER,
    /** The transient save lifecycle. */
    val saveStatus: SaveStatus = SaveStatus.Idle,
    /** The error text for a failed motion level save, or `null` when there is none. */
    val motionSaveError: String? = null,
)
