/*
 * Renders the capture canvas from the view model's state and sends user actions back to it. A
 * single collected state drives the screen: its uiState picks which of six layouts is shown, and
 * its pages list feeds both drawing and gesture hit-testing. In the editing layout, transform
 * gestures call movePage and scalePage, and the page positions the view model then emits recompose
 * the canvas. Send and Retry start exportAndUpload with the supplied api, and the later layouts
 * follow whatever uiState the view model reports. The success and outbox layouts hand control back
 * through onDone.
 */
package me.raltatia.dojo2box.ui.capture

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import me.raltatia.dojo2box.data.remote.BananaboxApi

/**
 * Multi-page canvas screen. Displays all pages with pan/scale gestures and a Send button.
 *
 * Gestures: dragging pans the page under the gesture centroid
 * (every page when touching empty canvas). Pinch-to-zoom scales the page under the centroid.
 */
@Composable
fun CanvasScreen(
    vm: CanvasViewModel,
    api: BananaboxApi?,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes this screen on every new emission, so both the layout choice and
    // the drawn pages always reflect the latest state value.
    val state by vm.state.collectAsState()

    Column(
        modifier = modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top
    ) {
        // Binding the subject to uiState lets the Error branch read message through a smart cast.
        when (val uiState = state.uiState) {
            is CanvasUiState.Editing -> {
                // Canvas area
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(vm) {
                                // Keyed on the view model, so a move or scale does not restart
                                // the detector mid-gesture. The handler reads state.pages on
                                // every event, so hit-testing uses current positions.
                                detectTransformGestures { centroid, pan, zoom, _ ->
                                    val target = pageAt(state.pages, centroid.x, centroid.y)
                                    // A null target means the centroid hit no page, so the gesture
                                    // falls through to the empty-canvas branch.
                                    if (target != null) {
                                        // Pan is the movement since the previous gesture event,
                                        // not since the gesture began, so each event shifts the
                                        // page by a small amount.
                                        if (pan != Offset.Zero) vm.movePage(target.pageId, pan.x, pan.y)
                                        // Zoom is the scale change since the previous event, with
                                        // 1f meaning none. Skipping that case avoids a view model
                                        // call for every pure drag event.
                                        if (zoom != 1f) vm.scalePage(target.pageId, zoom)
                                    } else if (pan != Offset.Zero) {
                                        // Touches on empty canvas pan everything.
                                        state.pages.forEach { vm.movePage(it.pageId, pan.x, pan.y) }
                                    }
                                }
                            }
                    ) {
                        // White is painted first so that any area not covered by a page shows as
                        // white behind the images.
                        drawRect(color = Color.White)

                        // Pages are drawn in list order, so where two overlap, the later one in
                        // the list covers the earlier.
                        for (page in state.pages) {
                            // The canvas is translated by the page offset before scaling.
                            // Scaling pivots on the page corner, as in the stitched composite and
                            // pageAt.
                            withTransform({
                                translate(page.x, page.y)
                                // Example: with x=100, y=50 and scale 2, bitmap pixel (10,10)
                                // lands at canvas point (120,70).
                                scale(page.scale, page.scale, pivot = Offset.Zero)
                            }) {
                                // The destination size equals the bitmap's pixel size, so before
                                // the transform one bitmap pixel maps to one canvas unit and only
                                // page.scale changes the drawn size.
                                drawImage(
                                    page.bitmap.asImageBitmap(),
                                    dstSize = IntSize(page.bitmap.width, page.bitmap.height)
                                )
                            }
                        }
                    }
                }

                // Send button
                Button(
                    onClick = { if (api != null) vm.exportAndUpload(api) },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    enabled = api != null && state.pages.isNotEmpty()
                ) {
                    // The count is read on each recomposition, so three pages show "Send (3
                    // pages)".
                    Text("Send (${state.pages.size} pages)")
                }
            }

            is CanvasUiState.Exporting -> {
                // Exporting and Uploading show no buttons, so the user cannot act until the view
                // model moves on.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Text("Compositing image…", modifier = Modifier.padding(top = 8.dp))
                    }
                }
            }

            is CanvasUiState.Uploading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Text("Uploading…", modifier = Modifier.padding(top = 8.dp))
                    }
                }
            }

            is CanvasUiState.Done -> {
                // Done and SavedToOutbox both call onDone as their only action and leave the next
                // step to the caller.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Uploaded!", style = MaterialTheme.typography.titleMedium)
                        Text("Entry queued for transcription", modifier = Modifier.padding(top = 4.dp))
                        Button(
                            onClick = onDone,
                            modifier = Modifier.padding(top = 16.dp)
                        ) { Text("Done") }
                    }
                }
            }

            is CanvasUiState.SavedToOutbox -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Saved for later", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "No connection right now — it'll upload automatically once you're back online",
                            modifier = Modifier.padding(top = 4.dp)
                        )
                        Button(
                            onClick = onDone,
                            modifier = Modifier.padding(top = 16.dp)
                        ) { Text("OK") }
                    }
                }
            }

            is CanvasUiState.Error -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The message comes straight from the Error state and is shown as given.
                        Text(
                            uiState.message,
                            color = MaterialTheme.colorScheme.error
                        )
                        // Retry repeats the same call as Send. Unlike Send, it is not disabled
                        // when api is null, and in that case its click has no effect.
                        Button(
                            onClick = { if (api != null) vm.exportAndUpload(api) },
                            modifier = Modifier.padding(top = 8.dp)
                        ) { Text("Retry") }
                    }
                }
            }
        }
    }
}
