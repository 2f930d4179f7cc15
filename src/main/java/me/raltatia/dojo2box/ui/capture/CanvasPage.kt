/*
 * Immutable page record: a bitmap placed at x/y with a scale, holding mask and annotation paths as
 * separate lists.
 */
package me.raltatia.dojo2box.ui.capture

import android.graphics.Bitmap

data class CanvasPage(
    val pageId: Int,
    val bitmap: Bitmap,
    val x: Float = 0f,
    val y: Float = 0f,
    val scale: Float = 1f,
    val maskPaths: List<DrawPath> = emptyList(),
    val annotationPaths: List<DrawPath> = emptyList(),
)
