package me.raltatia.dojo2core.kernel.state

/** How much the UI animates; [label] is shown on the settings buttons. */
enum class MotionLevel(val label: String) {
    FULL("Full"),
    REDUCED("Reduced"),
    OFF("Off"),
}
