package me.raltatia.dojo2box.ui.capture

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import me.raltatia.dojo2core.ui.components.ScreenHeader

/**
 * The captured pages of [viewModel]: a page is added from the system camera, removed, moved up or
 * down, or opened in the editor; Send hands the pages on to the canvas.
 */
@Composable
fun CaptureScreen(
    viewModel: CaptureViewModel,
    onEditPage: (Int) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.state.collectAsState()
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let(viewModel::addPage)
    }
    Column(modifier = modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenHeader("Capture (${state.pages.size} pages)")
        OutlinedButton(onClick = { camera.launch(null) }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.PhotoCamera, contentDescription = null)
            Text("Add page", modifier = Modifier.padding(start = 8.dp))
        }
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            itemsIndexed(state.pages, key = { _, page -> page.id }) { index, page ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Image(page.bitmap.asImageBitmap(), contentDescription = "Page ${index + 1}", modifier = Modifier.size(64.dp))
                        Text("Page ${index + 1}", modifier = Modifier.weight(1f).padding(start = 8.dp))
                        IconButton(onClick = { viewModel.reorderPages(index, index - 1) }, enabled = index > 0) {
                            Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Move page ${index + 1} up")
                        }
                        IconButton(onClick = { viewModel.reorderPages(index, index + 1) }, enabled = index < state.pages.lastIndex) {
                            Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Move page ${index + 1} down")
                        }
                        IconButton(onClick = { onEditPage(page.id) }) {
                            Icon(Icons.Default.Edit, contentDescription = "Edit page ${index + 1}")
                        }
                        IconButton(onClick = { viewModel.removePage(page.id) }) {
                            Icon(Icons.Default.Delete, contentDescription = "Remove page ${index + 1}")
                        }
                    }
                }
            }
        }
        Button(onClick = onSend, enabled = state.pages.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
            Text("Send")
        }
    }
}
