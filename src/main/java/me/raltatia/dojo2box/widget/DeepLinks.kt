/*
 * Builds explicit intents that open MainActivity with a capture or review action, so MainActivity
 * can tell the two widget tap targets apart by action.
 */
package me.raltatia.dojo2box.widget

import android.content.Context
import android.content.Intent

import me.raltatia.dojo2box.MainActivity

object DeepLinks {
  const val ACTION_CAPTURE = "me.raltatia.dojo2.box.action.CAPTURE"
  const val ACTION_REVIEW = "me.raltatia.dojo2.box.action.REVIEW"

  fun captureIntent(context: Context): Intent = widgetIntent(context, ACTION_CAPTURE)

  fun reviewIntent(context: Context): Intent = widgetIntent(context, ACTION_REVIEW)

  private fun widgetIntent(context: Context, action: String): Intent {
    return Intent(context, MainActivity::class.java).apply {
      this.action = action
      // Needed because the intent is started from outside an activity, here through the widget
      // host.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
  }
}
