/*
 * Snapshot of settings where unset values are null, except the destination folder, which defaults
 * to DEFAULT_DESTINATION_FOLDER.
 */
package me.raltatia.dojo2box.data.settings

import me.raltatia.dojo2core.kernel.state.MotionLevel

data class SettingsState(
    val serverUrl: String? = null,
    val apiKey: String? = null,
    val motionLevel: MotionLevel? = null,
    val defaultDestinationFolder: String = DEFAULT_DESTINATION_FOLDER
)
