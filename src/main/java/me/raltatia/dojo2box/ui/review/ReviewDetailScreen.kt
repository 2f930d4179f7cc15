/*
 * Renders the review screen for one entry. ReviewDetailScreen collects four state flows from
 * ReviewDetailViewModel, starts the load, and hands plain values and view-model method references
 * to the stateless ReviewDetailContent. ReviewDetailContent picks a card for the NotConfigured,
 * Loading and Error states. On Success it shows ReviewDetailBody, which displays either the
 * failed-action error or a resizable split of photo over editor. DetailEditor keeps only the
 * open/closed flags of its three dialogs; every edit and action goes up through callbacks to the
 * view model, and the new state comes back down on recomposition. The screen leaves only through
 * the action state: a Filed or Discarded value makes it call onFiled or onBack.
 */
package me.raltatia.dojo2box.ui.review

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.network.NetworkHeaders
import coil3.network.httpHeaders
import coil3.request.ImageRequest
import me.raltatia.dojo2core.kernel.state.UiState
import me.raltatia.dojo2core.ui.components.ErrorCard
import me.raltatia.dojo2core.ui.components.LoadingCard
import me.raltatia.dojo2core.ui.components.NotConfiguredCard
import me.raltatia.dojo2core.ui.components.ResizableSplitPanel

/**
 * Review-detail screen: journal photo (top) and the editable transcription
 * text plus marker navigation (bottom), draggable divider in between.
 */
@Composable
fun ReviewDetailScreen(
    vm: ReviewDetailViewModel,
    entryId: String,
    onBack: () -> Unit,
    /** Called with the filed path after a successful file. */
    onFiled: (filedPath: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each collectAsState subscription recomposes the screen when its flow emits. uiState carries
    // the entry, and actionState carries the outcome of save, file and discard, including Saving
    // and Failed.
    val uiState by vm.uiState.collectAsState()
    val actionState by vm.actionState.collectAsState()
    // The folder that prefills the file dialog; it is passed down unchanged to DetailEditor.
    val destination by vm.defaultDestinationFolder.collectAsState()
    // Holds the base URL and optional API key that DetailImage needs to fetch the photo from the
    // server.
    val imageAuth by vm.imageAuth.collectAsState()
    // Keyed on the view model (rebuilt when the API is rebound) and entryId, so the entry loads once
    // per id and reloads when either changes, but not on every recomposition.
    LaunchedEffect(vm, entryId) { vm.load(entryId) }
    // Intercepts system back while this screen is composed, so back takes the same onBack path as
    // a finished discard.
    BackHandler { onBack() }

    // Leave the screen once the entry was filed or discarded.
    LaunchedEffect(actionState) {
        // Keyed on actionState, so this effect restarts on each change. Only Filed and Discarded
        // navigate; Saving, Failed and any other value fall through to Unit, and clearAction is
        // called only after the navigation callback has run.
        when (val action = actionState) {
            is DetailAction.Filed -> {
                onFiled(action.filedPath)
                vm.clearAction()
            }
            is DetailAction.Discarded -> {
                onBack()
                vm.clearAction()
            }
            else -> Unit
        }
    }

    // Retry after a load error calls load again with the same entryId. The other callbacks are
    // view-model method references, so the content composables never see the view model itself.
    ReviewDetailContent(
        state = uiState,
        actionState = actionState,
        defaultDestinationFolder = destination,
        imageAuth = imageAuth,
        onTextChanged = vm::onTextChanged,
        onDateChanged = vm::onDateChanged,
        onNextMarker = vm::nextMarker,
        onPreviousMarker = vm::previousMarker,
        onSave = vm::save,
        onFile = vm::file,
        onRetranscribe = vm::retranscribe,
        onDiscard = vm::discard,
        onDismissActionError = vm::clearAction,
        onRetryLoad = { vm.load(entryId) },
        modifier = modifier,
    )
}

/** Stateless render of the review-detail state. */
@Composable
fun ReviewDetailContent(
    state: UiState<ReviewDetailState>,
    actionState: DetailAction,
    defaultDestinationFolder: String,
    imageAuth: ImageAuth,
    onTextChanged: (String) -> Unit,
    onDateChanged: (String) -> Unit,
    onNextMarker: () -> Unit,
    onPreviousMarker: () -> Unit,
    onSave: () -> Unit,
    onFile: (destinationFolder: String, title: String) -> Unit,
    onRetranscribe: (instruction: String) -> Unit,
    onDiscard: () -> Unit,
    onDismissActionError: () -> Unit,
    onRetryLoad: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only Success reaches the editor; for the other three states the action state, image auth and
    // destination folder go unused.
    when (state) {
        is UiState.NotConfigured -> NotConfiguredCard(modifier)
        is UiState.Loading -> LoadingCard("Loading entry…", modifier)
        is UiState.Error -> ErrorCard(state.message, onRetryLoad, modifier, httpCode = state.httpCode, detail = state.detail)
        is UiState.Success -> ReviewDetailBody(
            data = state.data,
            actionState = actionState,
            defaultDestinationFolder = defaultDestinationFolder,
            imageAuth = imageAuth,
            onTextChanged = onTextChanged,
            onDateChanged = onDateChanged,
            onNextMarker = onNextMarker,
            onPreviousMarker = onPreviousMarker,
            onSave = onSave,
            onFile = onFile,
            onRetranscribe = onRetranscribe,
            onDiscard = onDiscard,
            onDismissActionError = onDismissActionError,
            modifier = modifier,
        )
    }
}

/**
 * Chooses between the action-error card and the photo/editor split. topFraction is remembered
 * inside the else branch, so while the error card is shown that state leaves composition and the
 * divider starts again at 0.4 afterwards.
 */
@Composable
private fun ReviewDetailBody(
    data: ReviewDetailState,
    actionState: DetailAction,
    defaultDestinationFolder: String,
    imageAuth: ImageAuth,
    onTextChanged: (String) -> Unit,
    onDateChanged: (String) -> Unit,
    onNextMarker: () -> Unit,
    onPreviousMarker: () -> Unit,
    onSave: () -> Unit,
    onFile: (destinationFolder: String, title: String) -> Unit,
    onRetranscribe: (instruction: String) -> Unit,
    onDiscard: () -> Unit,
    onDismissActionError: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Retry here only dismisses the error through onDismissActionError and does not repeat the
    // failed action. The editor comes back once actionState is no longer Failed.
    if (actionState is DetailAction.Failed) {
        // A failed action replaces the editor with an inline error.
        ErrorCard(
            message = actionState.message,
            onRetry = onDismissActionError,
            modifier = modifier.testTag(ReviewDetailTags.ACTION_ERROR),
            httpCode = actionState.httpCode,
        )
    } else {
        // The divider splits this region between photo (top) and text
        // (bottom); the fraction survives configuration changes via
        // rememberSaveable.
        var topFraction by rememberSaveable { mutableFloatStateOf(0.4f) }
        // With the initial topFraction of 0.4, the photo takes the upper 40% of the region. Each
        // drag reports a new fraction, which is stored and fed back in as the next topFraction.
        ResizableSplitPanel(
            topFraction = topFraction,
            onFractionChange = { topFraction = it },
            modifier = modifier,
            top = { DetailImage(data.imagePath, data.id, imageAuth) },
            bottom = {
                DetailEditor(
                    data = data,
                    actionState = actionState,
                    defaultDestinationFolder = defaultDestinationFolder,
                    onTextChanged = onTextChanged,
                    onDateChanged = onDateChanged,
                    onNextMarker = onNextMarker,
                    onPreviousMarker = onPreviousMarker,
                    onSave = onSave,
                    onFile = onFile,
                    onRetranscribe = onRetranscribe,
                    onDiscard = onDiscard,
                )
            },
        )
    }
}

/**
 * Shows the entry's photo, fetched from the server by entry id; imagePath is used only in the
 * accessibility description.
 */
@Composable
private fun DetailImage(
    imagePath: String,
    entryId: String,
    imageAuth: ImageAuth,
    modifier: Modifier = Modifier,
) {
    // Without a base URL there is nowhere to load the photo from.
    val baseUrl = imageAuth.baseUrl
    if (baseUrl == null) {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Image unavailable", style = MaterialTheme.typography.bodyMedium)
        }
        // The early return skips the request building below, and after the null check baseUrl is
        // smart-cast to non-null for the concatenation.
        return
    }
    // Build the authenticated image request.
    val context = LocalContext.current
    val apiKey = imageAuth.apiKey
    // The headers are rebuilt only when the key changes. With a null key, the request goes out
    // with no X-API-Key header at all.
    val headers = remember(apiKey) {
        NetworkHeaders.Builder()
            .apply { if (apiKey != null) set("X-API-Key", apiKey) }
            .build()
    }
    // Keyed on the built headers as well as the base and id, so a changed key produces a new
    // request and a reload. The URL is plain concatenation, so the base must end in '/'; for id e1
    // the result is the base followed by api/vault/v1/bananabox/images/e1.
    val request = remember(baseUrl, entryId, headers) {
        ImageRequest.Builder(context)
            .data(baseUrl + "api/vault/v1/bananabox/images/" + entryId)
            .httpHeaders(headers)
            .build()
    }
    // ContentScale.Fit scales the whole page into the panel without cropping and keeps its aspect
    // ratio.
    AsyncImage(
        model = request,
        contentDescription = "Journal page photo for $imagePath",
        modifier = modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Builds the editor panel: a header, an optional conflict notice, the date field, marker
 * navigation, the main text field and the action row, plus the three dialogs that the buttons
 * open.
 */
@Composable
private fun DetailEditor(
    data: ReviewDetailState,
    actionState: DetailAction,
    defaultDestinationFolder: String,
    onTextChanged: (String) -> Unit,
    onDateChanged: (String) -> Unit,
    onNextMarker: () -> Unit,
    onPreviousMarker: () -> Unit,
    onSave: () -> Unit,
    onFile: (destinationFolder: String, title: String) -> Unit,
    onRetranscribe: (instruction: String) -> Unit,
    onDiscard: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the Saving state disables Save. File, Re-transcribe and Discard stay enabled during a
    // save, and File is gated only by canFile.
    val saving = actionState == DetailAction.Saving
    // These flags use plain remember, unlike the divider fraction, so an open dialog closes on a
    // configuration change. Each flag is set by its button and reset by its dialog's confirm or
    // dismiss.
    var showFileDialog by remember { mutableStateOf(false) }
    var showRetranscribeDialog by remember { mutableStateOf(false) }
    var showDiscardConfirm by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the draft. It only styles the date field; neither
    // Save nor File reads it.
    val dateValid = isValidIsoDate(data.draftDate)
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(12.dp),
    ) {
        Text("Review · ${data.status}", style = MaterialTheme.typography.titleMedium)
        // A conflict notice, when present, is shown above the fields.
        if (data.conflictNotice != null) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .testTag(ReviewDetailTags.CONFLICT_NOTICE),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
            ) {
                Text(
                    text = data.conflictNotice,
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // An unparseable date is flagged inline.
        OutlinedTextField(
            value = data.draftDate,
            onValueChange = onDateChanged,
            singleLine = true,
            label = { Text("Date (ISO YYYY-MM-DD)") },
            isError = !dateValid,
            supportingText = if (dateValid) null else ({ Text("Enter a valid date as YYYY-MM-DD") }),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .testTag(ReviewDetailTags.DATE_FIELD),
        )
        // The navigation row is hidden when there are no markers, so a position is never shown for
        // a count of zero.
        if (data.markerCount > 0) {
            MarkerNavRow(
                markerIndex = data.markerIndex,
                markerCount = data.markerCount,
                onPrevious = onPreviousMarker,
                onNext = onNextMarker,
            )
        }
        // The text field gets all remaining height; markers within it are
        // highlighted by the MarkerHighlightTransformation.
        val transformation = remember(data.markers) { MarkerHighlightTransformation(data.markers) }
        // weight(1f) gives this field whatever height the column has left after its other
        // children. The transformation is remembered per markers list, so edits that leave the
        // markers equal reuse the same instance.
        OutlinedTextField(
            value = data.draftText,
            onValueChange = onTextChanged,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 8.dp)
                .testTag(ReviewDetailTags.TEXT_FIELD),
            visualTransformation = transformation,
        )
        // The action row: save, file, re-transcribe and discard.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        ) {
            Button(
                onClick = onSave,
                enabled = data.canSave && !saving,
                modifier = Modifier.testTag(ReviewDetailTags.SAVE_BUTTON),
            ) { Text(if (saving) "Saving…" else "Save") }
            // Opens the dialog rather than filing directly, so folder and title are always
            // confirmed first.
            Button(
                onClick = { showFileDialog = true },
                enabled = data.canFile,
                modifier = Modifier.testTag(ReviewDetailTags.FILE_BUTTON),
            ) { Text("File") }
            OutlinedButton(
                onClick = { showRetranscribeDialog = true },
                modifier = Modifier.testTag(ReviewDetailTags.RETRANSCRIBE_BUTTON),
            ) { Text("Re-transcribe") }
            // Only opens the confirmation; onDiscard runs from the dialog's confirm button.
            OutlinedButton(
                onClick = { showDiscardConfirm = true },
                modifier = Modifier.testTag(ReviewDetailTags.DISCARD_BUTTON),
            ) { Text("Discard") }
        }
    }
    // Filing: the destination dialog is prefilled with the default folder
    // and the draft date as the title.
    if (showFileDialog) {
        // The flag is cleared before onFile runs, so the dialog closes at once. A later failure
        // then shows up as the Failed card in place of the editor.
        FileEntryDialog(
            defaultFolder = defaultDestinationFolder,
            defaultTitle = data.draftDate,
            onConfirm = { folder, title ->
                showFileDialog = false
                onFile(folder, title)
            },
            onDismiss = { showFileDialog = false },
        )
    }
    // Re-transcribe: asks for an optional instruction first.
    if (showRetranscribeDialog) {
        RetranscribeDialog(
            onConfirm = { instruction ->
                showRetranscribeDialog = false
                onRetranscribe(instruction)
            },
            onDismiss = { showRetranscribeDialog = false },
        )
    }
    // Discarding needs an explicit confirmation.
    if (showDiscardConfirm) {
        // The flag is reset before onDiscard, so the confirmation closes at once; leaving the
        // screen waits for the Discarded action state.
        AlertDialog(
            onDismissRequest = { showDiscardConfirm = false },
            title = { Text("Discard entry?") },
            text = { Text("Dismiss this entry (pin + skip). This cannot be undone.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDiscardConfirm = false
                        onDiscard()
                    },
                    modifier = Modifier.testTag(ReviewDetailTags.DISCARD_CONFIRM_BUTTON),
                ) { Text("Discard") }
            },
            dismissButton = { TextButton(onClick = { showDiscardConfirm = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Shows previous and next buttons around a counter. Both buttons are always enabled, whatever
 * markerIndex is.
 */
@Composable
private fun MarkerNavRow(
    markerIndex: Int,
    markerCount: Int,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
    ) {
        IconButton(onClick = onPrevious, modifier = Modifier.testTag(ReviewDetailTags.PREVIOUS_MARKER_BUTTON)) {
            Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Jump to previous uncertain marker")
        }
        // A negative markerIndex means there is no current marker and drops the position. Index 2
        // with a count of 7 reads "3 of 7 markers", while index -1 reads "7 markers".
        Text(
            text = "${if (markerIndex >= 0) "${markerIndex + 1} of " else ""}$markerCount markers",
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.testTag(ReviewDetailTags.MARKER_COUNT),
        )
        IconButton(onClick = onNext, modifier = Modifier.testTag(ReviewDetailTags.NEXT_MARKER_BUTTON)) {
            Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Jump to next uncertain marker")
        }
    }
}

/**
 * Collects the folder and title for filing. Confirm is enabled only when both are non-blank, so
 * whitespace-only input cannot be filed.
 */
@Composable
private fun FileEntryDialog(
    defaultFolder: String,
    defaultTitle: String,
    onConfirm: (destinationFolder: String, title: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded once each time the dialog opens: this state exists only while the dialog is composed,
    // so reopening starts again from the current defaults. Changes to the defaults while the
    // dialog is open do not overwrite the user's edits.
    var folder by remember { mutableStateOf(defaultFolder) }
    var title by remember { mutableStateOf(defaultTitle) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("File entry") },
        text = {
            Column {
                OutlinedTextField(
                    value = folder,
                    onValueChange = { folder = it },
                    singleLine = true,
                    label = { Text("Destination folder") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(ReviewDetailTags.FILE_FOLDER_FIELD),
                )
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    singleLine = true,
                    label = { Text("Title") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .testTag(ReviewDetailTags.FILE_TITLE_FIELD),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(folder, title) },
                enabled = folder.isNotBlank() && title.isNotBlank(),
                modifier = Modifier.testTag(ReviewDetailTags.FILE_CONFIRM_BUTTON),
            ) { Text("File entry") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun RetranscribeDialog(
    onConfirm: (instruction: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts empty each time the dialog opens. Confirm has no enable check, so an empty
    // instruction goes to onConfirm unchanged as a plain retry.
    var instruction by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Re-transcribe entry") },
        text = {
            OutlinedTextField(
                value = instruction,
                onValueChange = { instruction = it },
                label = { Text("Optional instruction") },
                placeholder = { Text("Leave empty to retry as is") },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(ReviewDetailTags.RETRANSCRIBE_FIELD),
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(instruction) },
                modifier = Modifier.testTag(ReviewDetailTags.RETRANSCRIBE_CONFIRM_BUTTON),
            ) { Text("Re-transcribe") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
