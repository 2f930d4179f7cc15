/*
 * Top-level navigation for the app, with no navigation library. RootScreen takes the container
 * from the application context and rebuilds the API client whenever the server URL or API key
 * changes. It publishes that client to the container and hands everything to RootScreenCore.
 * RootScreenCore keeps the current destination in remembered state, draws one screen for it, and
 * routes back gestures through backDestination. One CaptureViewModel carries pages from capture
 * through edit to the canvas, which sends them to the outbox. Review view models are keyed on the
 * API instance, so rebinding the API gives them fresh instances.
 */
package me.raltatia.dojo2box.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import me.raltatia.dojo2box.DojoBoxApp
import me.raltatia.dojo2box.data.remote.BananaboxApi
import me.raltatia.dojo2box.data.settings.BoxSettingsRepository
import me.raltatia.dojo2box.data.settings.SettingsState
import me.raltatia.dojo2box.data.upload.OutboxEntryMeta
import me.raltatia.dojo2box.data.upload.UploadRepository
import me.raltatia.dojo2box.ui.capture.CanvasScreen
import me.raltatia.dojo2box.ui.capture.CanvasViewModel
import me.raltatia.dojo2box.ui.capture.CaptureScreen
import me.raltatia.dojo2box.ui.capture.CaptureViewModel
import me.raltatia.dojo2box.ui.capture.EditScreen
import me.raltatia.dojo2box.ui.hub.HubScreen
import me.raltatia.dojo2box.ui.hub.HubViewModel
import me.raltatia.dojo2box.ui.review.ReviewDetailScreen
import me.raltatia.dojo2box.ui.review.ReviewDetailViewModel
import me.raltatia.dojo2box.ui.review.ReviewListScreen
import me.raltatia.dojo2box.ui.review.ReviewListViewModel
import me.raltatia.dojo2box.ui.settings.SettingsScreen
import me.raltatia.dojo2box.ui.settings.SettingsViewModel
import me.raltatia.dojo2core.kernel.settings.CoreSettings
import me.raltatia.dojo2core.platform.shell.rebindApiOrNull
import me.raltatia.dojo2core.sync.Outbox

/** Destination the back gesture leads to from [current]. */
internal fun backDestination(current: RootDestination): RootDestination =
    when (current) {
        // HUB maps to itself only to keep the when exhaustive; RootScreenCore disables its
        // BackHandler on HUB, so this branch is not reached from there.
        RootDestination.HUB -> RootDestination.HUB
        RootDestination.CAPTURE -> RootDestination.HUB
        is RootDestination.EDIT -> RootDestination.CAPTURE
        RootDestination.CANVAS -> RootDestination.CAPTURE
        RootDestination.REVIEW_LIST -> RootDestination.HUB
        is RootDestination.REVIEW_DETAIL -> RootDestination.REVIEW_LIST
        RootDestination.SETTINGS -> RootDestination.HUB
        // DEBUG_LOG is opened only from the settings top bar, so back returns to SETTINGS rather
        // than HUB.
        RootDestination.DEBUG_LOG -> RootDestination.SETTINGS
    }

/**
 * Root composable: resolves the app container and rebinds [BananaboxApi] from the live settings
 * whenever the server URL or API key changes, then hands off to [RootScreenCore].
 */
@Composable
fun RootScreen(
    modifier: Modifier = Modifier,
    startDestination: RootDestination = RootDestination.HUB,
    pendingImports: List<Bitmap> = emptyList(),
    onImportsConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    // The cast requires the application class to be DojoBoxApp; remember keeps the same container
    // across recompositions.
    val container = remember { (context.applicationContext as DojoBoxApp).container }
    // SettingsState() is the initial value until the settings flow first emits, so the first API
    // build uses its fields.
    val settings by container.settingsStore.settings.collectAsState(SettingsState())
    // Keyed only on URL and key, so other setting changes reuse the same API instance; a new
    // instance changes the review view-model keys below.
    val api = remember(settings.serverUrl, settings.apiKey) {
        rebindApiOrNull(
            settings = CoreSettings(settings.serverUrl, settings.apiKey),
            build = container::buildApi,
        )
    }
    // SideEffect runs after every committed composition, so the container receives the API only
    // once this composition succeeds and is rewritten on each recomposition.
    SideEffect { container.bananaboxApi = api }

    RootScreenCore(
        modifier = modifier,
        api = api,
        settingsRepository = container.settingsStore,
        outbox = container.outbox,
        uploadRepository = container.uploadRepository,
        scheduleDrain = container::scheduleOutboxDrain,
        startDestination = startDestination,
        pendingImports = pendingImports,
        onImportsConsumed = onImportsConsumed,
    )
}

/**
 * Switches between screens via in-memory routing state, with back navigation through
 * [BackHandler]. Dependencies are passed in explicitly.
 *
 * [captureViewModel] is shared by the capture, edit and canvas destinations, so EDIT can
 * resolve the selected page by id and the canvas receives the captured pages.
 */
@Composable
fun RootScreenCore(
    modifier: Modifier = Modifier,
    api: BananaboxApi?,
    settingsRepository: BoxSettingsRepository,
    outbox: Outbox<OutboxEntryMeta>,
    uploadRepository: UploadRepository,
    scheduleDrain: () -> Unit,
    startDestination: RootDestination = RootDestination.HUB,
    pendingImports: List<Bitmap> = emptyList(),
    onImportsConsumed: () -> Unit = {},
    captureViewModel: CaptureViewModel = viewModel(),
) {
    // Plain remember holds the route only for this composition; if the composition is recreated,
    // the route starts again from startDestination.
    var destination by remember { mutableStateOf(startDestination) }

    // Re-apply the start destination whenever it changes.
    LaunchedEffect(startDestination) { destination = startDestination }

    // Hand imported images to the capture view model, then let the caller clear them.
    LaunchedEffect(pendingImports) {
        // The empty check keeps the default emptyList() from calling onImportsConsumed; because
        // the effect is keyed on the list, a new but equal list does not restart it.
        if (pendingImports.isNotEmpty()) {
            captureViewModel.importPages(pendingImports)
            onImportsConsumed()
        }
    }
    // While on HUB the handler is disabled, so the back event is left to other handlers instead of
    // being consumed here.
    BackHandler(enabled = destination != RootDestination.HUB) {
        destination = backDestination(destination)
    }
    // Binding destination to a val lets the EDIT and REVIEW_DETAIL branches smart-cast and read
    // pageId or itemId inside their lambdas.
    when (val current = destination) {
        RootDestination.HUB -> {
            val vm = viewModel<HubViewModel>()
            HubScreen(
                vm = vm,
                api = api,
                onNavigateToCapture = { destination = RootDestination.CAPTURE },
                onNavigateToReview = { destination = RootDestination.REVIEW_LIST },
                onNavigateToSettings = { destination = RootDestination.SETTINGS },
                modifier = modifier,
            )
        }
        RootDestination.CAPTURE -> {
            CaptureScreen(
                viewModel = captureViewModel,
                onEditPage = { pageId -> destination = RootDestination.EDIT(pageId) },
                onSend = { destination = RootDestination.CANVAS },
                modifier = modifier,
            )
        }
        is RootDestination.EDIT -> {
            // Collecting the capture state re-runs the lookup whenever pages change, so a page
            // deleted while EDIT is shown leads to the redirect below.
            val cap by captureViewModel.state.collectAsState()
            val page = cap.pages.find { it.id == current.pageId }
            // find returns null when no page has the routed id, for example an id from a page that
            // was cleared.
            if (page == null) {
                // Stale EDIT route (page deleted/never existed). Redirect from an effect instead
                // of changing state during composition.
                LaunchedEffect(current) { destination = RootDestination.CAPTURE }
            } else {
                // onDone writes the edited page back by id before returning to CAPTURE, so the
                // capture screen shows the change.
                EditScreen(
                    page = page,
                    onDone = { edited ->
                        captureViewModel.updatePage(current.pageId, edited)
                        destination = RootDestination.CAPTURE
                    },
                    onBack = { destination = RootDestination.CAPTURE },
                    modifier = modifier,
                )
            }
        }
        RootDestination.CANVAS -> {
            // The factory is used only when the store has no CanvasViewModel yet; a later entry
            // reuses that instance with the outbox, repository and drain callback it was first
            // built with.
            val canvasVm = viewModel<CanvasViewModel>(
                factory = viewModelFactory {
                    initializer { CanvasViewModel(outbox, uploadRepository, scheduleDrain = scheduleDrain) }
                },
            )
            // Hand the captured pages to the canvas once on entry.
            val captured by captureViewModel.state.collectAsState()
            // The Unit key runs this once each time CANVAS enters composition, with the pages at
            // that moment; for example, three captured pages give setPages a list of three, and
            // later capture changes are not forwarded.
            LaunchedEffect(Unit) { canvasVm.setPages(captured.pages) }
            // onDone clears the capture pages before going to HUB, so the next capture starts
            // empty.
            CanvasScreen(
                vm = canvasVm,
                api = api,
                onDone = {
                    captureViewModel.clearPages()
                    destination = RootDestination.HUB
                },
                modifier = modifier,
            )
        }
        RootDestination.REVIEW_LIST -> {
            // The key holds the API's identity hash, so after a rebind the lookup misses and a new
            // ReviewListViewModel is built with the new API; the one under the old key is not
            // reused.
            val vm = viewModel<ReviewListViewModel>(key = reviewViewModelKey(api, "list"), factory = viewModelFactory {
                initializer { ReviewListViewModel(api, settingsRepository) }
            })
            ReviewListScreen(
                vm = vm,
                onOpenItem = { itemId -> destination = RootDestination.REVIEW_DETAIL(itemId) },
                onBack = { destination = RootDestination.HUB },
                modifier = modifier,
            )
        }
        is RootDestination.REVIEW_DETAIL -> {
            // The key also holds the item id: item 42 gives "review-detail-42-" plus the hash, so
            // each item gets its own view model, and reopening it with the same API reuses that
            // one.
            val vm = viewModel<ReviewDetailViewModel>(key = reviewViewModelKey(api, "detail-${current.itemId}"), factory = viewModelFactory {
                initializer { ReviewDetailViewModel(api, settingsRepository) }
            })
            // Both leaving and filing an item return to REVIEW_LIST, matching backDestination for
            // REVIEW_DETAIL.
            ReviewDetailScreen(
                vm = vm,
                entryId = current.itemId,
                onBack = { destination = RootDestination.REVIEW_LIST },
                onFiled = { destination = RootDestination.REVIEW_LIST },
                modifier = modifier,
            )
        }
        RootDestination.SETTINGS -> {
            // With no key there is one SettingsViewModel for this store owner, and it is reused on
            // each visit to SETTINGS.
            val settingsVm = viewModel<SettingsViewModel>(factory = viewModelFactory {
                initializer { SettingsViewModel(settingsRepository) }
            })
            // The top-bar back targets here and under DEBUG_LOG match backDestination, so the
            // arrow and the system gesture lead to the same screen.
            BackScaffold(
                title = "Settings",
                onBack = { destination = RootDestination.HUB },
                modifier = modifier,
                trailingAction = {
                    IconButton(onClick = { destination = RootDestination.DEBUG_LOG }, modifier = Modifier.testTag(RootTags.DEBUG_LOG_ACTION)) {
                        // The trailing action opens DEBUG_LOG; its test tag lets UI tests find the
                        // button.
                        Icon(DbIcons.Book, contentDescription = "Debug Log")
                    }
                },
            ) { inner ->
                SettingsScreen(viewModel = settingsVm, modifier = inner)
            }
        }
        RootDestination.DEBUG_LOG -> {
            // No trailing action is passed, so the top bar shows only the title and the back
            // arrow.
            BackScaffold(
                title = "Debug Log",
                onBack = { destination = RootDestination.SETTINGS },
                modifier = modifier,
            ) { inner ->
                DebugLogScreen(modifier = inner)
            }
        }
    }
}

// View model key for the review screens, tied to the identity of the current API instance so a
// rebound API gets fresh view models.
private fun reviewViewModelKey(api: BananaboxApi?, suffix: String): String =
    "review-$suffix-${System.identityHashCode(api)}"

/**
 * Scaffold with a back-arrow top bar and an optional [trailingAction] right of the title;
 * [content] receives a modifier that fills the padded area.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BackScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    trailingAction: (@Composable () -> Unit)? = null,
    content: @Composable (Modifier) -> Unit,
) {
    // Scaffold gives innerPadding for the top bar; the content modifier fills the area and then
    // applies that padding, so screens start below the bar.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag(RootTags.BACK)) {
                        // The arrow calls onBack directly and does not go through backDestination,
                        // so each caller supplies its own target.
                        Icon(DbIcons.BackArrow, contentDescription = "Back")
                    }
                },
                actions = { trailingAction?.invoke() },
            )
        },
    ) { innerPadding ->
        content(Modifier.fillMaxSize().padding(innerPadding))
    }
}
