package me.raltatia.dojo2box.ui.review

/** The host + api key needed to (re)load an entry's image; either may be null. */
data class ImageAuth(val baseUrl: String?, val apiKey: String?)
