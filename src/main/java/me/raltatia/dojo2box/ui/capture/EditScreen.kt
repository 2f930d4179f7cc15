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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.Pair

/**
 * stroke widths are in pixels and are not normalised, so line thickness stays fixed when the view
 * resizes.
 */
const val ANNOTATE_STROKE_WIDTH = 8f
const val MASK_STROKE_WIDTH = 30f

/** normalises a screen coordinate to [0, 1] within [viewWidth] x [viewHeight]. */
fun normalisePoint(x: Float, y: Float, viewWidth: Float, viewHeight: Float): Pair<Float, Float> =
    Pair(x / viewWidth, y / viewHeight)

/** builds a DrawPath from normalised points and the active tool. */
fun buildStroke(points: List<Pair<Float, Float>>, tool: EditTool): DrawPath {
    // any tool other than MASK produces an annotation stroke.
    val isMask = tool == EditTool.MASK
    return DrawPath(
        points = points,
        strokeWidth = if (isMask) MASK_STROKE_WIDTH else ANNOTATE_STROKE_WIDTH,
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
                    // size is read once, when this block starts. It restarts only when activeTool
                    // changes. A zero width or height makes normalisePoint return Infinity or NaN.
                    val viewWidth = size.width.toFloat()
                    val viewHeight = size.height.toFloat()
                    // onDrag consumes each change so parent gesture handlers do not also act on
                    // it. The in-progress stroke lives only in currentPoints until the drag ends.
                    detectDragGestures(
                        onDragStart = { offset ->
                            currentPoints = listOf(normalisePoint(offset.x, offset.y, viewWidth, viewHeight))
                        },
                        onDragEnd = {
                            if (currentPoints.size > 1) {
                                // a drag that yields a single point is dropped, since drawStroke
                                // needs at least two points to draw a line.
                                paths.add(buildStroke(currentPoints, activeTool))
                            }
                            currentPoints = emptyList()
                        },
                        onDrag = { change, _ ->
                            change.consume()
                            currentPoints = currentPoints + normalisePoint(
                                change.position.x,
                                change.position.y,
                                viewWidth,
                                viewHeight,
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
                // draw all completed paths
                paths.forEach { path ->
                    drawStroke(path)
                }
                // draw in-progress stroke
                if (currentPoints.size > 1) {
                    // rebuilt every frame from currentPoints with the current tool, only for
                    // preview. It does not enter paths until onDragEnd.
                    drawStroke(buildStroke(currentPoints, activeTool))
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

/** draws a single stroke path on the canvas. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawStroke(path: DrawPath) {
    // an empty or one-point path has no segment to draw.
    if (path.points.size < 2) return

    val composePath = Path().apply {
        val (startX, startY) = path.points[0]
        // normalised points are scaled by the current canvas size, so strokes follow the image
        // when the view resizes. For example, (0.5, 0.25) on an 800 x 1200 canvas lands at (400,
        // 300).
        moveTo(startX * size.width, startY * size.height)
        for (i in 1 until path.points.size) {
            val (x, y) = path.points[i]
            lineTo(x * size.width, y * size.height)
        }
    }

    drawPath(
        path = composePath,
        color = strokeColor(path.isMask),
        style = Stroke(width = path.strokeWidth),
    )
}
