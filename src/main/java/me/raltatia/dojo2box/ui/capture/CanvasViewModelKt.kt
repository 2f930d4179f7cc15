@file:JvmName("CanvasViewModelKt")

package me.raltatia.dojo2box.ui.capture

/**
 * Returns the topmost [CanvasPage] (last in the list) whose bitmap bounding rect
 * contains the point ([x], [y]) in canvas space, or `null` if the tap hits nothing.
 */
fun pageAt(pages: List<CanvasPage>, x: Float, y: Float): CanvasPage? {
    return pages.lastOrNull { page ->
        val w = page.bitmap.width.toFloat() * page.scale
        val h = page.bitmap.height.toFloat() * page.scale
        // Edges are inclusive, so a point on a shared edge resolves to the later page.
        x >= page.x && x <= page.x + w && y >= page.y && y <= page.y + h
    }
}
