/*
 * Shows the review queue: the stateful entry point collects three view-model flows, starts a load
 * on entry and passes plain values and callbacks to ReviewListContent, which picks one card per
 * UiState branch. On success, ReviewList shows a header with the total and a File All button, a
 * scrolling row of status filter chips, an optional summary of the last file-all run and a lazy
 * list of entry cards with a load-more footer. File All first opens a local confirmation dialog,
 * and only its confirm button calls the view model. ReviewListContent takes only values and
 * lambdas, so it renders without a view model.
 */
package me.raltatia.dojo2box.ui.review

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.raltatia.dojo2box.data.remote.dto.BananaboxQueueItem
import me.raltatia.dojo2core.kernel.state.UiState
import me.raltatia.dojo2core.ui.components.EmptyStateCard
import me.raltatia.dojo2core.ui.components.ErrorCard
import me.raltatia.dojo2core.ui.components.LoadingCard
import me.raltatia.dojo2core.ui.components.NotConfiguredCard
import me.raltatia.dojo2core.ui.components.ScreenHeader

/**
 * Farbe der Datumszeile einer Karte: `error` bei fehlendem Datum,
 * sonst `primary`.
 */
internal fun reviewDateColour(dateMissing: Boolean, scheme: ColorScheme): Color =
    if (dateMissing) scheme.error else scheme.primary

/**
 * Each collectAsState subscribes to one flow and recomposes the screen on every emission, so the
 * content below always reflects the latest list, file-all progress and destination folder.
 */
@Composable
fun ReviewListScreen(
    vm: ReviewListViewModel,
    onOpenItem: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by vm.uiState.collectAsState()
    val fileAllState by vm.fileAllState.collectAsState()
    val folder by vm.defaultDestinationFolder.collectAsState()

    // Laden beim Eintritt.
    LaunchedEffect(vm) { vm.load() }

    // System-Zurück ruft onBack.
    BackHandler { onBack() }

    // remember(vm) keeps one instance of each method reference for as long as vm stays the same,
    // so ReviewListContent gets the same lambdas on every recomposition; a new vm yields new
    // references.
    val onSetStatus = remember(vm) { vm::setStatus }
    val onLoadMore = remember(vm) { vm::loadMore }
    val onFileAll = remember(vm) { vm::fileAll }
    val onDismissSummary = remember(vm) { vm::clearFileAllSummary }
    // Retry reuses vm.load, the same call the LaunchedEffect makes on entry.
    val onRetry = remember(vm) { vm::load }
    ReviewListContent(
        state = state,
        fileAllState = fileAllState,
        defaultDestinationFolder = folder,
        onSetStatus = onSetStatus,
        onLoadMore = onLoadMore,
        onFileAll = onFileAll,
        onDismissSummary = onDismissSummary,
        onOpenItem = onOpenItem,
        onRetry = onRetry,
        modifier = modifier,
    )
}

/**
 * Maps each UiState to one card; only Success reaches the list, and Error passes its message, HTTP
 * code and detail along with the retry callback.
 */
@Composable
internal fun ReviewListContent(
    state: UiState<ReviewListState>,
    fileAllState: FileAllState,
    defaultDestinationFolder: String,
    onSetStatus: (String) -> Unit,
    onLoadMore: () -> Unit,
    onFileAll: () -> Unit,
    onDismissSummary: () -> Unit,
    onOpenItem: (String) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    when (state) {
        is UiState.NotConfigured -> NotConfiguredCard(modifier = modifier)
        is UiState.Loading -> LoadingCard("Loading entries…", modifier = modifier)
        is UiState.Error -> ErrorCard(
            state.message,
            onRetry,
            modifier = modifier,
            httpCode = state.httpCode,
            detail = state.detail,
        )
        is UiState.Success -> ReviewList(
            data = state.data,
            fileAllState = fileAllState,
            folder = defaultDestinationFolder,
            onSetStatus = onSetStatus,
            onLoadMore = onLoadMore,
            onFileAll = onFileAll,
            onDismissSummary = onDismissSummary,
            onOpenItem = onOpenItem,
            modifier = modifier,
        )
    }
}

/**
 * Scrolling, status switching and load-more are delegated to callbacks; the only state held here
 * is showConfirm.
 */
@Composable
private fun ReviewList(
    data: ReviewListState,
    fileAllState: FileAllState,
    folder: String,
    onSetStatus: (String) -> Unit,
    onLoadMore: () -> Unit,
    onFileAll: () -> Unit,
    onDismissSummary: () -> Unit,
    onOpenItem: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Bestätigungsdialog für die Sammelablage.
    var showConfirm by remember { mutableStateOf(false) }
    // Read once so the File All button's visibility and the count in the dialog come from the same
    // list in a given composition.
    val fileable = data.fileable
    Column(modifier = modifier.fillMaxSize().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows data.total rather than the number of loaded items.
            ScreenHeader("Review (${data.total})")
            // The button, and so the dialog, is only reachable when at least one entry can be
            // filed.
            if (fileable.isNotEmpty()) {
                Button(onClick = { showConfirm = true }) {
                    Text("File All")
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per entry of REVIEW_STATUSES, selected by string equality with data.status;
            // tapping the already selected chip still calls onSetStatus.
            for (s in REVIEW_STATUSES) {
                FilterChip(
                    selected = s == data.status,
                    onClick = { onSetStatus(s) },
                    label = { Text(s) },
                    // Rahmen folgt dem Auswahlzustand.
                    border = FilterChipDefaults.filterChipBorder(
                        true,
                        s == data.status,
                    ),
                )
            }
        }
        // Only the Summary variant of FileAllState shows a card here; every other variant adds
        // nothing above the list.
        if (fileAllState is FileAllState.Summary) {
            FileAllSummaryCard(fileAllState, onDismissSummary)
        }
        // With no items the empty card replaces the whole list, so no load-more button appears
        // even if hasMore is true.
        if (data.items.isEmpty()) {
            EmptyStateCard(
                icon = Icons.Outlined.Inbox,
                title = "No entries to review",
                message = "Nothing is waiting under “${data.status}” right now.",
            )
        } else LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keys by id so each card stays tied to its entry when items are added or reordered;
            // LazyColumn rejects duplicate keys, so ids must be unique within items.
            items(data.items, key = { it.id }) { item ->
                ReviewCard(item, onClick = { onOpenItem(item.id) })
            }
            // The footer is disabled while loadingMore is true, which keeps a second tap from
            // starting another page request before the first finishes.
            if (data.hasMore) {
                item {
                    OutlinedButton(
                        onClick = onLoadMore,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !data.loadingMore,
                    ) { Text(if (data.loadingMore) "Loading…" else "Load more") }
                }
            }
        }
    }

    // The dialog sits outside the Column and depends on the remembered flag, which is lost if
    // ReviewList leaves composition, for example when the state turns to Loading. Confirm clears
    // the flag before calling onFileAll. With n = 1 the text reads “File 1 entry”, and with n = 3
    // it reads “File 3 entries”.
    if (showConfirm) {
        val n = fileable.size
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(onClick = { showConfirm = false; onFileAll() }) { Text("File All") }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) { Text("Cancel") }
            },
            title = { Text("File all entries?") },
            text = { Text("File $n ${if (n == 1) "entry" else "entries"} into “$folder”.") },
        )
    }
}

/**
 * Shows a one-line result of a file-all run with a dismiss button that calls back so the view
 * model can clear the summary.
 */
@Composable
private fun FileAllSummaryCard(
    summary: FileAllState.Summary,
    onDismiss: () -> Unit,
) {
    // Each failure is shown as its id, followed by the code in parentheses when one is present: id
    // a1 with code 404 gives “a1 (404)”, and without a code just “a1”.
    val failedText = summary.failed.joinToString(", ") { it.id + (it.code?.let { code -> " ($code)" } ?: "") }
    // Two filed and that one failure give “2 filed, 1 failed: a1 (404)”; with no failures the text
    // stops at “2 filed”.
    val message = buildString {
        append("${summary.filed.size} filed")
        if (summary.failed.isNotEmpty()) {
            append(", ${summary.failed.size} failed: ")
            append(failedText)
        }
    }
    // The container colour switches to errorContainer as soon as any entry failed, otherwise
    // secondaryContainer.
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (summary.failed.isEmpty()) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.errorContainer
            },
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(message, style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = onDismiss) { Text("Dismiss") }
        }
    }
}

/**
 * The whole card is clickable and reports the tap without an id, because the caller binds the
 * entry's id in its lambda.
 */
@Composable
private fun ReviewCard(
    entry: BananaboxQueueItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The text falls back only when entryDate is null, while the colour follows the
                // separate dateMissing flag, so the two can disagree.
                Text(
                    entry.entryDate ?: "Date missing",
                    color = reviewDateColour(entry.dateMissing, MaterialTheme.colorScheme),
                    style = MaterialTheme.typography.labelMedium,
                )
                // Keeps the first ten characters of createdAt, which for an ISO-style timestamp is
                // the calendar date; shorter strings are shown whole.
                Text(
                    entry.createdAt.take(10),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // A null preview leaves the line out entirely; otherwise it is cut to two lines with
            // an ellipsis.
            entry.preview?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
