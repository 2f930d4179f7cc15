/*
 * Builds the home screen: a capture card that is always shown, and under it one card chosen by the
 * view model's load state. HubScreen collects the UiState and calls vm.load with the given API
 * client on first composition and again on every resume. It also refreshes the widget counts on
 * each resume. Only the Success state shows ReviewCard, whose badge and subtitle both come from
 * the status response's transcribed count. Navigation leaves through the three callbacks, and the
 * test tags let UI tests find the scaffold, the settings action, both cards and the badge.
 */
package me.raltatia.dojo2box.ui.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.launch
import me.raltatia.dojo2box.data.remote.BananaboxApi
import me.raltatia.dojo2box.data.remote.dto.BananaboxStatusResponse
import me.raltatia.dojo2box.widget.refreshWidgetCounts
import me.raltatia.dojo2core.kernel.state.UiState
import me.raltatia.dojo2core.ui.components.ErrorCard
import me.raltatia.dojo2core.ui.components.LoadingCard
import me.raltatia.dojo2core.ui.components.NotConfiguredCard

/**
 * The api argument may be null and is passed unchanged to every vm.load call, so the view model
 * decides what a missing client means. On first display both effects can run, so load may be
 * called once plainly and once with force = true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HubScreen(
    vm: HubViewModel,
    api: BananaboxApi?,
    onNavigateToCapture: () -> Unit,
    onNavigateToReview: () -> Unit,
    onNavigateToSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes the screen on each uiState emission, so the when block below
    // always renders the latest state.
    val state by vm.uiState.collectAsState()
    // Read here because the LifecycleEventEffect block is not composable and cannot read
    // LocalContext itself.
    val context = LocalContext.current
    // The scope ends when this composition leaves, so a widget refresh still running at that point
    // is cancelled.
    val scope = rememberCoroutineScope()

    // Load on first composition (and whenever the API client changes).
    LaunchedEffect(api) { vm.load(api) }

    // Re-fetch every time the screen resumes and refresh the widget counts.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Unlike the first-composition call, this passes force = true, so returning from capture
        // or review asks for a reload rather than keeping the earlier state.
        vm.load(api, force = true)
        // Launched in its own coroutine so the resume callback returns at once instead of waiting
        // for the widget update.
        scope.launch { refreshWidgetCounts(context) }
    }

    Scaffold(
        modifier = modifier.testTag(HubTags.HUB),
        topBar = {
            TopAppBar(
                title = { Text("Dojo2Box") },
                actions = {
                    IconButton(
                        onClick = onNavigateToSettings,
                        modifier = Modifier.testTag(HubTags.SETTINGS_ACTION),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Settings,
                            contentDescription = "Settings",
                        )
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Placed outside the when, so capture stays reachable in every state, including
            // NotConfigured and Error.
            CaptureCard(onClick = onNavigateToCapture)

            // Binding s lets the smart cast expose message, retryAfterSec, httpCode, detail and
            // data; state is a delegated property and cannot be smart-cast directly.
            when (val s = state) {
                is UiState.NotConfigured -> NotConfiguredCard()
                is UiState.Loading -> LoadingCard("Loading status…")
                is UiState.Error -> ErrorCard(
                    message = s.message,
                    onRetry = { vm.load(api, force = true) },
                    retryAfterSec = s.retryAfterSec,
                    httpCode = s.httpCode,
                    detail = s.detail,
                )
                is UiState.Success -> ReviewCard(
                    data = s.data,
                    onClick = onNavigateToReview,
                )
            }
        }
    }
}

/**
 * A fixed card whose whole surface is the click target through Card's onClick. It shows no data
 * and has no state.
 */
@Composable
private fun CaptureCard(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .testTag(HubTags.CAPTURE_CARD),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Icon(imageVector = Icons.Default.PhotoCamera, contentDescription = null)
            Spacer(Modifier.height(8.dp))
            Text(text = "Capture", style = MaterialTheme.typography.titleMedium)
            Text(text = "Photograph journal pages and send them", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Shown only for the Success state, so data is always a loaded status response here.
 */
@Composable
private fun ReviewCard(
    data: BananaboxStatusResponse,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both checks below use > 0. For example, transcribed = 3 gives a badge of "3" and "3 ready
    // for review", while 0 or a negative value gives no badge and "No entries ready".
    val badgeCount = data.transcribed
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .testTag(HubTags.REVIEW_CARD),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // When the count is not positive, the badge lambda emits nothing, so no node
                // tagged REVIEW_BADGE exists and tests can assert its absence.
                BadgedBox(
                    badge = {
                        if (badgeCount > 0) {
                            Badge(
                                modifier = Modifier.testTag(HubTags.REVIEW_BADGE),
                            ) {
                                Text(badgeCount.toString())
                            }
                        }
                    },
                ) {
                    // contentDescription is null because the "Review" text below already labels
                    // the card for accessibility.
                    Icon(imageVector = Icons.Default.Inbox, contentDescription = null)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Review",
                style = MaterialTheme.typography.titleMedium,
            )
            // Uses the same condition as the badge, so the subtitle and the badge always agree.
            Text(
                text = if (badgeCount > 0) "$badgeCount ready for review" else "No entries ready",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
