/*
 * Flattens positioned pages into a single JPEG. composite paints every CanvasPage onto a white
 * canvas, applying the page's offset and scale, then strokes its mask paths in black and its
 * annotation paths in red. exportToJpeg resizes that image to 2000 pixels wide, keeping the aspect
 * ratio, compresses it to JPEG and returns the bytes. Stroke points are stored as fractions of the
 * bitmap size and multiplied back by the page bitmap's pixel size when drawn.
 */
package me.raltatia.dojo2box.ui.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import java.io.ByteArrayOutputStream

object ImageStitcher {

    private const val TARGET_WIDTH = 2000
    const val MAX_INTERMEDIATE_DIM = 8000

    internal fun composite(
        pages: List<CanvasPage>,
        canvasWidth: Float,
        canvasHeight: Float,
    ): Bitmap {
        // Truncates, then clamps each side: a zero or negative size becomes 1, and a 9000 size
        // becomes 8000, so pages placed beyond the limit are cut off.
        val w = canvasWidth.toInt().coerceIn(1, MAX_INTERMEDIATE_DIM)
        val h = canvasHeight.toInt().coerceIn(1, MAX_INTERMEDIATE_DIM)
        val intermediate = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(intermediate)
        canvas.drawColor(Color.WHITE)

        val maskPaint = Paint().apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }
        val annotationPaint = Paint().apply {
            color = Color.RED
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }

        for (page in pages) {
            canvas.save()
            // Translating before scaling keeps x and y in canvas units and scales the bitmap and
            // its strokes, stroke widths included, about the page's top-left corner.
            canvas.translate(page.x, page.y)
            canvas.scale(page.scale, page.scale)
            canvas.drawBitmap(page.bitmap, 0f, 0f, null)

            // Masks are drawn before annotations, so red marks stay on top of black masks.
            for (drawPath in page.maskPaths) {
                maskPaint.strokeWidth = drawPath.strokeWidth
                canvas.drawPath(drawPath.toAndroidPath(page.bitmap.width, page.bitmap.height), maskPaint)
            }
            for (drawPath in page.annotationPaths) {
                annotationPaint.strokeWidth = drawPath.strokeWidth
                canvas.drawPath(drawPath.toAndroidPath(page.bitmap.width, page.bitmap.height), annotationPaint)
            }
            // Undoes this page's translate and scale, so the next page starts from the canvas
            // origin.
            canvas.restore()
        }
        return intermediate
    }

    fun exportToJpeg(
        pages: List<CanvasPage>,
        canvasWidth: Float,
        canvasHeight: Float,
        quality: Int = 85,
    ): ByteArray {
        val composited = composite(pages, canvasWidth, canvasHeight)
        // Example: a 1000 by 1500 composite gives a scale of 2.0 and a 2000 by 3000 output;
        // narrower composites are enlarged.
        val scale = TARGET_WIDTH.toFloat() / composited.width
        val scaled = Bitmap.createScaledBitmap(
            composited,
            TARGET_WIDTH,
            (composited.height * scale).toInt().coerceAtLeast(1),
            true,
        )
        composited.recycle()
        val output = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
        scaled.recycle()
        return output.toByteArray()
    }

    // Points are normalized to the bitmap size and scaled back here.
    private fun DrawPath.toAndroidPath(bitmapWidth: Int, bitmapHeight: Int): Path {
        return Path().apply {
            if (points.isNotEmpty()) {
                // Example: the point (0.5, 0.25) on an 800 by 600 bitmap lands at (400, 150). An
                // empty point list yields an empty path.
                moveTo(points[0].first * bitmapWidth, points[0].second * bitmapHeight)
                for (i in 1 until points.size) {
                    lineTo(points[i].first * bitmapWidth, points[i].second * bitmapHeight)
                }
            }
        }
    }
}
