/*
 * Binds DojoBoxWidget to the platform app-widget receiver, so widget broadcasts for this provider
 * drive its updates.
 */
package me.raltatia.dojo2box.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class DojoBoxWidgetReceiver : GlanceAppWidgetReceiver() {
  override val glanceAppWidget: GlanceAppWidget = DojoBoxWidget()
}
