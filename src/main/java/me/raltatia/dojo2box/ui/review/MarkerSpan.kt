package me.raltatia.dojo2box.ui.review

/**
 * A `[?]` or `[illegible]` marker location in the text, as found by [findMarkers].
 */
data class MarkerSpan(val start: Int, val end: Int) // [start, end) range in the text
