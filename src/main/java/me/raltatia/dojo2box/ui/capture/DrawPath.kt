/*
 * One freehand stroke: points as fractions of bitmap size, width, mask flag.
 */
package me.raltatia.dojo2box.ui.capture

data class DrawPath(
    val points: List<Pair<Float, Float>>,
    val strokeWidth: Float = 20f,
    val isMask: Boolean = true,
)
