package me.raltatia.dojo2box.ui.capture

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * stroke widths in screen pixels, as drawn. buildStroke stores them in bitmap pixels, so the export
 * shows each stroke as thick on the page as it looked.
 */
const val ANNOTATE_STROKE_WIDTH = 8f
const val MASK_STROKE_WIDTH = 30f

/** normalises a screen coordinate to [0, 1] within [viewWidth] x [viewHeight]. */
fun normalisePoint(x: Float, y: Float, viewWidth: Float, viewHeight: Float): Pair<Float, Float> =
    Pair(x / viewWidth, y / viewHeight)

/**
 * the rect that the page image fills in a [viewWidth] x [viewHeight] box: Image's default
 * ContentScale.Fit, centred.
 */
fun fittedImageRect(bitmapWidth: Int, bitmapHeight: Int, viewWidth: Float, viewHeight: Float): Rect {
    val scale = minOf(viewWidth / bitmapWidth, viewHeight / bitmapHeight)
    val size = Size(bitmapWidth * scale, bitmapHeight * scale)
    return Rect(Offset((viewWidth - size.width) / 2, (viewHeight - size.height) / 2), size)
}

/**
 * builds a DrawPath from normalised points and the active tool. [bitmapPixelsPerScreenPixel]
 * turns the screen stroke width into bitmap pixels.
 */
fun buildStroke(points: List<Pair<Float, Float>>, tool: EditTool, bitmapPixelsPerScreenPixel: Float = 1f): DrawPath {
    // any tool other than MASK produces an annotation stroke.
    val isMask = tool == EditTool.MASK
    return DrawPath(
        points = points,
        strokeWidth = (if (isMask) MASK_STROKE_WIDTH else ANNOTATE_STROKE_WIDTH) * bitmapPixelsPerScreenPixel,
        isMask = isMask,
    )
}

/** returns a new list with the last element removed. no-op on empty list. */
fun undoLastStroke(paths: List<DrawPath>): List<DrawPath> =
    if (paths.isEmpty()) paths else paths.dropLast(1)

/** returns the stroke color for a given path: black for masks, red for annotations. */
fun strokeColor(isMask: Boolean): Color = if (isMask) Color.Black else Color.Red

/**
 * edit-screen composable with two-lane masking/annotation drawing. allows
 * drawing mask strokes (black) and annotation strokes (red) on captured
 * journal pages. strokes are kept as normalised point coordinates.
 * includes tool selector and undo button.
 */
@Composable
fun EditScreen(
    page: CapturedPage,
    onDone: (CapturedPage) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier, // Default empty Modifier.
) {
    var activeTool by remember { mutableStateOf(EditTool.MASK) }
    // loads masks before annotations, and Done splits the list by isMask, so any mix of the two is
    // lost on reopening. List order is both draw order, with later strokes on top, and undo order.
    val paths = remember { mutableStateListOf<DrawPath>().apply { addAll(page.maskPaths + page.annotationPaths) } }
    var currentPoints by remember { mutableStateOf(emptyList<Pair<Float, Float>>()) }

    Column(
        modifier = modifier.fillMaxSize(), // Apply provided modifier first.
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // tool selector row
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // switching tools only affects new strokes. Existing strokes keep their own isMask
            // flag.
            FilterChip(
                selected = activeTool == EditTool.MASK,
                onClick = { activeTool = EditTool.MASK },
                label = { Text("Mask") },
                leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = "Create mask strokes in black.") },
            )
            Spacer(Modifier.width(8.dp))
            FilterChip(
                selected = activeTool == EditTool.ANNOTATE,
                onClick = { activeTool = EditTool.ANNOTATE },
                label = { Text("Annotate") },
                leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = "Create annotation strokes in red.") },
            )
            Spacer(Modifier.weight(1f))
            // removes the last stroke in list order, whatever its tool. The button is disabled on
            // an empty list.
            IconButton(
                onClick = {
                    val updated = undoLastStroke(paths)
                    paths.clear()
                    paths.addAll(updated)
                },
                enabled = paths.isNotEmpty(),
            ) {
                Icon(Icons.Filled.Undo, contentDescription = "Undo last stroke.")
            }
        }

        // drawing canvas
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .pointerInput(activeTool) {
                    // size is read on each event, so strokes follow a resized box. Points are
                    // normalised to the fitted image, not the box, so they land where they were
                    // drawn on the bitmap. A zero width or height makes normalisePoint return
                    // Infinity or NaN.
                    fun image() = fittedImageRect(page.bitmap.width, page.bitmap.height, size.width.toFloat(), size.height.toFloat())
                    fun normalise(x: Float, y: Float) = image().let { normalisePoint(x - it.left, y - it.top, it.width, it.height) }
                    // onDrag consumes each change so parent gesture handlers do not also act on
                    // it. The in-progress stroke lives only in currentPoints until the drag ends.
                    detectDragGestures(
                        onDragStart = { offset ->
                            currentPoints = listOf(normalise(offset.x, offset.y))
                        },
                        onDragEnd = {
                            if (currentPoints.size > 1) {
                                // a drag that yields a single point is dropped, since drawStroke
                                // needs at least two points to draw a line.
                                paths.add(buildStroke(currentPoints, activeTool, page.bitmap.width / image().width))
                            }
                            currentPoints = emptyList()
                        },
                        onDrag = { change, _ ->
                            change.consume()
                            currentPoints = currentPoints + normalise(
                                change.position.x,
                                change.position.y,
                            )
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // page image
            Image(
                bitmap = page.bitmap.asImageBitmap(),
                contentDescription = "Journal page",
                modifier = Modifier.fillMaxSize(),
            )

            // canvas overlay for drawing strokes
            Canvas(modifier = Modifier.fillMaxSize()) {
                val image = fittedImageRect(page.bitmap.width, page.bitmap.height, size.width, size.height)
                // draw all completed paths
                paths.forEach { path ->
                    drawStroke(path, image, page.bitmap.width)
                }
                // draw in-progress stroke
                if (currentPoints.size > 1) {
                    // rebuilt every frame from currentPoints with the current tool, only for
                    // preview. It does not enter paths until onDragEnd.
                    drawStroke(buildStroke(currentPoints, activeTool, page.bitmap.width / image.width), image, page.bitmap.width)
                }
            }
        }

        // action button
        Button(
            onClick = {
                val maskPaths = paths.filter { it.isMask }
                val annotationPaths = paths.filter { !it.isMask }
                onDone(page.copy(maskPaths = maskPaths, annotationPaths = annotationPaths))
            },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) {
            Text("Done")
        }
    }
}

/** draws a single stroke path over the page [image], a [bitmapWidth] px wide bitmap. */
private fun DrawScope.drawStroke(path: DrawPath, image: Rect, bitmapWidth: Int) {
    // an empty or one-point path has no segment to draw.
    if (path.points.size < 2) return

    val composePath = Path().apply {
        val (startX, startY) = path.points[0]
        // normalised points are scaled by the fitted image, so strokes follow the image when the
        // view resizes. For example, (0.5, 0.25) on an 800 x 1200 image at (0, 100) lands at (400,
        // 400).
        moveTo(image.left + startX * image.width, image.top + startY * image.height)
        for (i in 1 until path.points.size) {
            val (x, y) = path.points[i]
            lineTo(image.left + x * image.width, image.top + y * image.height)
        }
    }

    drawPath(
        path = composePath,
        color = strokeColor(path.isMask),
        style = Stroke(width = path.strokeWidth * image.width / bitmapWidth),
    )
}
