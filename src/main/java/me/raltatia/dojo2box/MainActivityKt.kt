@file:JvmName("MainActivityKt")

package me.raltatia.dojo2box

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import me.raltatia.dojo2box.ui.RootDestination
import me.raltatia.dojo2box.widget.DeepLinks
import me.raltatia.dojo2core.kernel.log.DojoLogger
import me.raltatia.dojo2core.platform.shell.IntentRouter
import me.raltatia.dojo2core.platform.shell.extractImageUris as shellExtractImageUris
import me.raltatia.dojo2core.platform.shell.importSharedImages as shellImportSharedImages
import me.raltatia.dojo2core.platform.shell.isImageShareIntent as shellIsImageShareIntent
import me.raltatia.dojo2core.platform.shell.isOversizedShare as shellIsOversizedShare

/**
 * Built once per process. A listed action opens its mapped destination, image shares detected by
 * isShare open CAPTURE, and anything else falls back to HUB.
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

/**
 * These delegate to the shell implementations, so callers in this package use only these names.
 */
fun isImageShareIntent(intent: Intent): Boolean = shellIsImageShareIntent(intent)

fun extractImageUris(intent: Intent): List<Uri> = shellExtractImageUris(intent)

fun isOversizedShare(byteLength: Long): Boolean = shellIsOversizedShare(byteLength)

/** Decodes the shared images into bitmaps. */
suspend fun importSharedImages(
    context: Context,
    uris: List<Uri>,
    logger: DojoLogger = DojoLogger.default,
): List<Bitmap> = shellImportSharedImages(context, uris, logger)
