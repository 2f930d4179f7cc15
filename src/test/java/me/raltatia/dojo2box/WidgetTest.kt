package me.raltatia.dojo2box

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2box.widget.DojoBoxWidgetReceiver
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Job 11: the widget placed on the home screen shows the server's counts, or placeholders. The
 * widget's provideGlance runs as the host's update would run it; Glance's session worker, which
 * would call it, does not start its session under Robolectric.
 */
@RunWith(AndroidJUnit4::class)
class WidgetTest {
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    /** What the widget placed by the host shows after an update: the queued and review texts. */
    private fun update(): Pair<String?, String?> = runBlocking {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app(), DojoBoxWidgetReceiver::class.java) }
        shadowOf(AppWidgetManager.getInstance(app())).addBoundWidget(7, info)
        val id = GlanceAppWidgetManager(app()).getGlanceIdBy(7)
        // Past the counts, provideGlance hands its content to the session that is not there.
        runCatching { DojoBoxWidgetReceiver().glanceAppWidget.provideGlance(app(), id) }
        val state: Preferences = getAppWidgetState(app(), PreferencesGlanceStateDefinition, id)
        state[stringPreferencesKey("queued_text")] to state[stringPreferencesKey("awaiting_review_text")]
    }

    @Test fun widgetShowsQueuedAndReviewCounts() {
        server.routes("GET ${API}status" to { r -> if (r.getHeader("X-API-Key") == KEY) json(STATUS_BODY) else json("{}", 401) })
        configure(server)
        assertEquals("2" to "3", update())
    }

    @Test fun widgetShowsPlaceholdersWhenUnconfiguredOrFailing() {
        assertEquals("—" to "—", update())
        server.routes("GET ${API}status" to { _ -> MockResponse().setResponseCode(500) })
        configure(server)
        assertEquals("—" to "—", update())
    }
}
