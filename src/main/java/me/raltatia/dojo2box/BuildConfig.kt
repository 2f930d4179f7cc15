package me.raltatia.dojo2box

/** Build flags of this (debug) build. */
object BuildConfig {
    const val DEBUG: Boolean = true
}
