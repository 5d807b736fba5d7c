/*
 * Handles a tap on a notification. It launches the Intent wrapped in EXTRA_INTENT only when that
 * Intent resolves to an activity of this app, then logs a push-opened analytics event if an
 * analytics bundle was attached.
 */
package com.brinetia.brinetia.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.brinetia.brinetia.analytics.Analytics

class NotificationClickReceiver: BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {

    // retrieve the intent, for catching by a particular activity
    val intentToSend: Intent? = intent.getParcelableExtra(Intent.EXTRA_INTENT)

    if (intentToSend != null && isOwnActivity(context, intentToSend)) {
      // The URI-permission grant flags are cleared, so the launched activity gets no URI access
      // through this Intent.
      intentToSend.removeFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION or
          Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
          Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
          Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
      )
      context.startActivity(intentToSend)
    }

    // log event
    val bundle = intent.getBundleExtra("analytics_bundle")
    bundle?.let { Analytics.logEvent("BRINETIA_PUSH_OPENED", it, context) }

  }

  private fun isOwnActivity(context: Context, target: Intent): Boolean {
    // This is null when no activity matches, which skips the launch.
    val component = target.resolveActivity(context.packageManager) ?: return false
    return component.packageName == context.packageName
  }
}
