/*
 * One captured page: a bitmap plus separate mask and annotation strokes, keyed by id.
 */
package me.raltatia.dojo2box.ui.capture

import android.graphics.Bitmap

data class CapturedPage(
    val id: Int,
    val bitmap: Bitmap,
    val maskPaths: List<DrawPath> = emptyList(),
    val annotationPaths: List<DrawPath> = emptyList(),
)
