/*
 * Models the settings save lifecycle: idle, saving, saved, or failed with a message.
 */
package me.raltatia.dojo2box.ui.settings

sealed interface SaveStatus {

    data object Idle : SaveStatus

    data object Saving : SaveStatus

    data object Saved : SaveStatus

    data class Failed(val message: String) : SaveStatus
}
