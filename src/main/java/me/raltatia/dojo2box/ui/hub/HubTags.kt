/*
 * Fixed test tags for locating hub elements; each constant holds a distinct string.
 */
package me.raltatia.dojo2box.ui.hub

/** Stabile Test-Tags für die Hub-UI. */
object HubTags {
    const val HUB = "hub-root"
    const val SETTINGS_ACTION = "hub-settings-action"
    const val CAPTURE_CARD = "hub-capture-card"
    const val REVIEW_CARD = "hub-review-card"
    const val REVIEW_BADGE = "hub-review-badge"
}
