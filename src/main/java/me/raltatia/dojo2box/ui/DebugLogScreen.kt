package me.raltatia.dojo2box.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import me.raltatia.dojo2core.platform.log.androidLogger

/** The application log: the recent lines androidLogger kept, newest first. */
@Composable
fun DebugLogScreen(modifier: Modifier = Modifier) {
    val lines by androidLogger.lines.collectAsState()
    if (lines.isEmpty()) {
        Text("No log lines yet", modifier = modifier.padding(16.dp))
        return
    }
    LazyColumn(modifier = modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        items(lines.asReversed()) { line ->
            Text(line, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        }
    }
}
