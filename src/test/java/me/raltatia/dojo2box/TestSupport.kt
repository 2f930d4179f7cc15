package me.raltatia.dojo2box

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.runner.Description
import org.junit.runners.model.Statement

const val API = "/api/vault/v1/bananabox/"
const val KEY = "test-key"

fun app(): DojoBoxApp = ApplicationProvider.getApplicationContext()

/** Saves the server's URL and the API key as the Settings screen does. */
fun configure(server: MockWebServer) = runBlocking {
    app().container.settingsStore.saveServerUrl(server.url("/").toString())
    app().container.settingsStore.saveApiKey(KEY)
}

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** Answers each request with the first route whose "METHOD path" prefix matches it, else 404. */
fun MockWebServer.routes(vararg routes: Pair<String, (RecordedRequest) -> MockResponse>) {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            routes.firstOrNull { "${request.method} ${request.path}".startsWith(it.first) }?.second?.invoke(request)
                ?: MockResponse().setResponseCode(404)
    }
}

/** The requests received since the last call. */
fun MockWebServer.requests(): List<RecordedRequest> =
    generateSequence { takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.toList()

fun launch(intent: Intent = Intent(app(), MainActivity::class.java).setAction(Intent.ACTION_MAIN)): ActivityScenario<MainActivity> =
    ActivityScenario.launch(intent)

/**
 * The Compose rule of the tests and of StartApp. Its composition runs on a StandardTestDispatcher:
 * what a view model's update from Dispatchers.IO resumes in the composition (collectAsState,
 * effects, recomposition, frames) is queued and runs on the main thread, where ui-test's default
 * UnconfinedTestDispatcher would run it on that IO thread, touching the views there. ui-test 1.7.6
 * advances that dispatcher only for frames, so work queued outside one (a scroll action's coroutine)
 * would never run: an Espresso idling resource runs it whenever a test waits for the UI to be idle.
 */
@OptIn(ExperimentalTestApi::class)
class MainThreadComposeRule(
    private val dispatcher: TestDispatcher = StandardTestDispatcher(),
    private val compose: ComposeTestRule = createEmptyComposeRule(DispatcherOnlyContext(dispatcher)),
) : ComposeTestRule by compose {
    private val runQueued = object : IdlingResource {
        override fun getName() = "composition dispatcher"
        override fun isIdleNow(): Boolean {
            dispatcher.scheduler.runCurrent()
            return true
        }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
    }

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            IdlingRegistry.getInstance().register(runQueued)
            try {
                compose.apply(base, description).evaluate()
            } finally {
                IdlingRegistry.getInstance().unregister(runQueued)
            }
        }
    }
}

/**
 * Hands [dispatcher] to ui-test (1.7.6 takes the TestDispatcher it finds in the effect context for
 * the composition, its frame clock and mainClock) and drops out when ui-test adds its own
 * interceptor. A plain dispatcher element would stay behind in the composition's context and
 * override that interceptor, and every dispatcher the composition's coroutines switch to.
 */
private class DispatcherOnlyContext(private val dispatcher: TestDispatcher) : CoroutineContext {
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = dispatcher[key]
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = initial
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = EmptyCoroutineContext
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = try {
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    println(onAllNodes(androidx.compose.ui.test.isRoot()).printToString(maxDepth = 100))
    throw e
}

/** WorkManager for tests, with DojoBoxApp's worker factory, running work synchronously. */
fun initWorkManager() {
    val config = Configuration.Builder()
        .setWorkerFactory(app().container.workerFactory)
        .setExecutor(SynchronousExecutor())
        .build()
    WorkManagerTestInitHelper.initializeTestWorkManager(app(), config)
}

fun page(color: Int = Color.BLUE, width: Int = 40, height: Int = 60): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

const val STATUS_BODY = """{"queued":2,"processing":1,"transcribed":3,"total":6}"""
