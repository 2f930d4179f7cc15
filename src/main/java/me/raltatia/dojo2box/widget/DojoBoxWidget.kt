/*
 * Renders a home-screen widget that shows queued and awaiting-review counts. On each update,
 * provideGlance builds an API client, fetches the counts and stores their text in that widget's
 * preference state. It then composes the layout from the fetched counts. Tapping the widget body
 * opens the capture deep link, and tapping the counts row opens review. refreshWidgetCounts runs
 * this update pass for every placed instance of the widget.
 */
package me.raltatia.dojo2box.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.Text

private val KEY_QUEUED_TEXT = stringPreferencesKey("queued_text")
private val KEY_AWAITING_REVIEW_TEXT = stringPreferencesKey("awaiting_review_text")

suspend fun refreshWidgetCounts(context: Context) {
  DojoBoxWidget().updateAll(context)
}

class DojoBoxWidget : GlanceAppWidget() {
  override val stateDefinition: GlanceStateDefinition<Preferences> = PreferencesGlanceStateDefinition

  override suspend fun provideGlance(context: Context, id: GlanceId) {
    val api = buildWidgetApi(context)
    // The fetch finishes before provideContent runs, so the first composed frame already has the
    // counts.
    val counts = fetchWidgetCounts(api)

    // State is stored per GlanceId, so each placed widget keeps its own last-fetched text.
    updateAppWidgetState(context, id) { prefs ->
      prefs[KEY_QUEUED_TEXT] = counts.queuedText
      prefs[KEY_AWAITING_REVIEW_TEXT] = counts.awaitingReviewText
    }

    provideContent {
      WidgetContent(context = context, counts = counts)
    }
  }
}

@Composable
private fun WidgetContent(context: Context, counts: WidgetCountsState) {
  Column(
    modifier = GlanceModifier
      .fillMaxSize()
      .padding(12.dp)
      .clickable(actionStartActivity(DeepLinks.captureIntent(context)))
  ) {
    Text("Dojo Box")
    // Taps on this row go to its own handler and open review. Taps elsewhere in the column open
    // capture.
    Row(
      modifier = GlanceModifier
        .fillMaxWidth()
        .padding(top = 8.dp)
        .clickable(actionStartActivity(DeepLinks.reviewIntent(context))),
      verticalAlignment = Alignment.Vertical.CenterVertically
    ) {
      Text("Queued ${counts.queuedText}")
      // Two spaces act as a separator between the two counts.
      Text("  ")
      Text("Review ${counts.awaitingReviewText}")
    }
  }
}
