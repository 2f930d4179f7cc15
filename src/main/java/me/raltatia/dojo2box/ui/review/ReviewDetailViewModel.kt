package me.raltatia.dojo2box.ui.review

import java.time.LocalDate
import java.time.format.DateTimeParseException

// --- Pure, Android-free helpers --------------------
// Marker detection + ISO-date validation as plain JVM logic.

private val MARKER_REGEX = Regex("""\[\?\]|\[illegible\]""")

/** Locate every `[?]` / `[illegible]` marker in [text]; start inclusive, end exclusive. */
fun findMarkers(text: String): List<MarkerSpan> =
    MARKER_REGEX.findAll(text).map { MarkerSpan(it.range.first, it.range.last + 1) }.toList()

/** Blank (date is optional) OR a real date written exactly as yyyy-MM-dd. The SHAPE check rejects
 *  forms LocalDate.parse would otherwise accept, such as signed extended years. */
private val ISO_DATE_SHAPE = Regex("""\d{4}-\d{2}-\d{2}""")

fun isValidIsoDate(value: String): Boolean {
    // A blank date counts as valid, so an absent date never fails this check.
    if (value.isBlank()) return true
    if (!ISO_DATE_SHAPE.matches(value)) return false
    // The shape check alone passes impossible dates such as 2023-02-30; parsing rejects those.
    return try { LocalDate.parse(value); true } catch (e: DateTimeParseException) { false }
}
