package me.raltatia.dojo2box.ui.settings

/** Stable test tags for the settings screen. */
object SettingsTags {
    /**
     * Tests look this tag up by its text, so changing the string breaks them.
     */
    const val SAVE = "settings-save"
}
