package me.raltatia.dojo2core.kernel.settings

import me.raltatia.dojo2core.kernel.state.MotionLevel

/** The settings every app of the suite shares: its server, the key for it and the motion level. */
data class CoreSettings(
    val serverUrl: String?,
    val apiKey: String?,
    val motionLevel: MotionLevel? = null,
)
