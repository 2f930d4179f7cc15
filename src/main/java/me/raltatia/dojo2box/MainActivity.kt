/*
 * Routes every launch or new intent to a starting destination for RootScreen. For image shares, it
 * also decodes the shared URIs into bitmaps on a coroutine scope owned by the activity. Both
 * results are Compose state, so setting them recomposes the content. Imported bitmaps pile up
 * until RootScreen calls back to clear them. The top-level functions pass calls through to the
 * shell helpers, and routing goes through one IntentRouter configured with the deep-link actions.
 */
package me.raltatia.dojo2box

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import me.raltatia.dojo2box.ui.RootDestination
import me.raltatia.dojo2box.ui.RootScreen
import me.raltatia.dojo2box.widget.DeepLinks
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.kernel.state.MotionLevel
import me.raltatia.dojo2core.platform.shell.IntentRouter
import me.raltatia.dojo2core.platform.shell.extractImageUris as shellExtractImageUris
import me.raltatia.dojo2core.platform.shell.importSharedImages as shellImportSharedImages
import me.raltatia.dojo2core.platform.shell.isImageShareIntent as shellIsImageShareIntent
import me.raltatia.dojo2core.platform.shell.isOversizedShare as shellIsOversizedShare
import me.raltatia.dojo2core.ui.theme.DojoTheme

class MainActivity : ComponentActivity() {
    // Activity-owned scope for share imports, cancelled in onDestroy.
    private val activityScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * applyIntent overwrites this on every intent, and the new value reaches RootScreen as
     * startDestination on the next recomposition.
     */
    private var routedDestination by mutableStateOf<RootDestination>(RootDestination.HUB)
    /**
     * Bitmaps build up here across shares until RootScreen reports them consumed through
     * onImportsConsumed.
     */
    private var pendingImports by mutableStateOf<List<Bitmap>>(emptyList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent so that the first composition already sees the routed destination
        // and any pending share.
        applyIntent(intent)
        setContent {
            DojoTheme(motionLevel = MotionLevel.FULL) {
                // Remembered so that recompositions hand RootScreen the same callback instance
                // instead of a fresh lambda each time.
                val clearPending = remember(this) { { pendingImports = emptyList() } }
                RootScreen(
                    startDestination = routedDestination,
                    pendingImports = pendingImports,
                    onImportsConsumed = clearPending,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent so later reads of intent return this one, not the
        // launch intent.
        setIntent(intent)
        applyIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        activityScope.cancel()
    }

    private fun applyIntent(intent: Intent) {
        // Updated even for shares, where the router's shareDestination makes this CAPTURE.
        routedDestination = routeIntent(intent)
        if (!isImageShareIntent(intent)) return
        val uris = extractImageUris(intent)
        if (uris.isEmpty()) return
        // The SupervisorJob keeps one failing import from cancelling imports launched for other
        // shares.
        activityScope.launch {
            val bitmaps = importSharedImages(this@MainActivity, uris)
            // Appends rather than replaces, so a share arriving before RootScreen consumes the
            // last keeps both: 2 pending plus 3 new gives 5.
            if (bitmaps.isNotEmpty()) pendingImports = pendingImports + bitmaps
            // Tell the user when some of the shared images failed to import.
            if (bitmaps.size < uris.size) {
                // For example, 4 URIs decoding to 3 bitmaps show this, and so do 4 URIs decoding
                // to none.
                Toast.makeText(
                    this@MainActivity,
                    "Some shared images could not be imported",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
}

/**
 * Sends the capture and review deep-link actions to CAPTURE and REVIEW_LIST, sends intents the
 * share predicate accepts to CAPTURE, and falls back to HUB.
 */
private val deepLinkRouter = IntentRouter(
    deepLinkDestinations = mapOf(
        DeepLinks.ACTION_CAPTURE to RootDestination.CAPTURE,
        DeepLinks.ACTION_REVIEW to RootDestination.REVIEW_LIST,
    ),
    defaultDestination = RootDestination.HUB,
    shareDestination = RootDestination.CAPTURE,
    isShare = ::shellIsImageShareIntent,
)

fun routeIntent(intent: Intent?): RootDestination = deepLinkRouter.route(intent)

fun isImageShareIntent(intent: Intent): Boolean = shellIsImageShareIntent(intent)

fun extractImageUris(intent: Intent): List<Uri> = shellExtractImageUris(intent)

fun isOversizedShare(byteLength: Long): Boolean = shellIsOversizedShare(byteLength)

/** Decodes the shared images into bitmaps. */
suspend fun importSharedImages(
    context: Context,
    uris: List<Uri>,
    logger: DojoLogger = DojoLogger.default,
): List<Bitmap> = shellImportSharedImages(context, uris, logger)
