package me.raltatia.dojo2box.ui.review

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Highlights every `[?]` / `[illegible]` marker span in the text field.
 *
 * The highlight is VISUAL only (color + bold + background via SpanStyle); the underlying text is left
 * unchanged. OffsetMapping is Identity: highlighting adds no characters, so cursor and selection
 * offsets are unchanged while typing. Spans reaching past the current text are skipped.
 */
internal class MarkerHighlightTransformation(
    private val markers: List<MarkerSpan>,
) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        // Without markers the input is returned as is, skipping the builder copy.
        if (markers.isEmpty()) return TransformedText(text, OffsetMapping.Identity)
        val builder = AnnotatedString.Builder(text)
        for (span in markers) {
            // The markers can lag behind the text being typed, so only spans that still fit inside
            // the current text are styled.
            if (span.end <= text.length) {
                builder.addStyle(
                    SpanStyle(
                        color = Color(0xFFB3261E),        // error red
                        fontWeight = FontWeight.Bold,
                        background = Color(0x33B3261E),   // light red wash
                    ),
                    span.start,
                    span.end,
                )
            }
        }
        return TransformedText(builder.toAnnotatedString(), OffsetMapping.Identity)
    }
}
