/*
 * Renders a scrollable settings form whose text fields, motion-level selector and save button all
 * read from one view-model UI state and send every edit back through view-model callbacks. Data
 * flows one way: `uiState` is collected as Compose state, each field shows its current value, and
 * typing or tapping calls the matching view-model method, which is expected to emit a new state
 * that recomposes the screen. Only the API-key reveal toggle lives in the composable itself. Save
 * progress and motion-level save errors are shown as separate status lines under their controls.
 */
package me.raltatia.dojo2box.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import me.raltatia.dojo2core.kernel.state.MotionLevel
import me.raltatia.dojo2core.ui.theme.orOsDefault

/**
 * Stateless apart from the reveal toggle, so the screen shows whatever the view model last emitted
 * and keeps no edits of its own.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    modifier: Modifier = Modifier,
) {
    // Each new emission from `uiState` triggers a recomposition, which keeps every field and
    // status line in step with the view model.
    val uiState by viewModel.uiState.collectAsState()

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = uiState.serverUrl,
            onValueChange = viewModel::onServerUrlChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Server URL") },
            placeholder = { Text("https://server.example") },
            supportingText = { Text("Base URL of the server") },
            singleLine = true,
        )

        Spacer(Modifier.height(16.dp))

        // `rememberSaveable` keeps the reveal choice across configuration changes such as
        // rotation, and the choice is never sent to the view model.
        var revealApiKey by rememberSaveable { mutableStateOf(false) }
        // When `revealApiKey` is false, `PasswordVisualTransformation` masks the characters. The
        // stored `uiState.apiKey` value stays the same either way.
        OutlinedTextField(
            value = uiState.apiKey,
            onValueChange = viewModel::onApiKeyChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("API key") },
            visualTransformation = if (revealApiKey) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { revealApiKey = !revealApiKey }) {
                    // The icon and its description show the action a tap will take, not the
                    // current state, so a masked key shows the "Show API key" icon.
                    Icon(
                        imageVector = if (revealApiKey) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (revealApiKey) "Hide API key" else "Show API key",
                    )
                }
            },
            supportingText = { Text("Used to authenticate with the server") },
            singleLine = true,
        )

        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = uiState.defaultDestinationFolder,
            onValueChange = viewModel::onDefaultDestinationFolderChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Default destination folder") },
            supportingText = { Text("Folder used when none is chosen") },
            singleLine = true,
        )

        // Sanctuary Motion section.
        Spacer(Modifier.height(24.dp))
        // Read here so it can serve as a key for the `remember` below.
        val context = LocalContext.current
        Text(
            text = "Sanctuary Motion",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(8.dp))
        // The selected segment comes from `orOsDefault(context)` rather than straight from
        // `uiState`. It is recomputed only when the stored level or the context changes.
        val level = remember(uiState.motionLevel, context) {
            uiState.motionLevel.orOsDefault(context)
        }
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // The order of `MotionLevel.entries` sets the segment order. Passing `index` and
            // `entries.size` to `itemShape` rounds only the outer ends: with three entries, index
            // 0 gets the left end and index 2 gets the right end.
            MotionLevel.entries.forEachIndexed { index, option ->
                SegmentedButton(
                    selected = level == option,
                    onClick = { viewModel.setMotionLevel(option) },
                    shape = SegmentedButtonDefaults.itemShape(index, MotionLevel.entries.size),
                ) {
                    // The label comes from the enum entry itself, so adding an entry adds a
                    // segment with no change to this layout.
                    Text(option.label)
                }
            }
        }
        // This error appears only when it is non-null and is kept apart from `saveStatus`. A
        // motion-level failure can therefore show while the main save line shows something else.
        uiState.motionSaveError?.let { err ->
            Spacer(Modifier.height(8.dp))
            Text(
                text = err,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.semantics {
                    // A polite live region makes accessibility services announce the error when it
                    // appears, without cutting off speech already in progress.
                    @OptIn(ExperimentalComposeUiApi::class)
                    liveRegion = LiveRegionMode.Polite
                },
            )
        }

        Spacer(Modifier.height(24.dp))

        // The button is disabled while a save is `Saving`, so it cannot be tapped again until that
        // state ends. The test tag lets UI tests find the button.
        Button(
            onClick = viewModel::save,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(SettingsTags.SAVE),
            enabled = uiState.saveStatus !is SaveStatus.Saving,
        ) {
            Text(if (uiState.saveStatus is SaveStatus.Saving) "Saving..." else "Save")
        }

        // Only `Saved` and `Failed` add a status line. Every other state falls to the empty branch
        // and shows nothing.
        when (val status = uiState.saveStatus) {
            is SaveStatus.Saved -> {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Settings saved",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.semantics {
                        @OptIn(ExperimentalComposeUiApi::class)
                        liveRegion = LiveRegionMode.Polite
                    },
                )
            }
            is SaveStatus.Failed -> {
                Spacer(Modifier.height(8.dp))
                // The failure text comes straight from `status.message`, so its wording is set
                // wherever the `Failed` state is built.
                Text(
                    text = status.message,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.semantics {
                        @OptIn(ExperimentalComposeUiApi::class)
                        liveRegion = LiveRegionMode.Polite
                    },
                )
            }
            else -> {}
        }
    }
}
