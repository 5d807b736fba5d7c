package com.brinetia.brinetia.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.brinetia.brinetia.analytics.Analytics

/**
 * Receives the delete intent of the app's notifications and logs the dismissal.
 */
class NotificationDismissReceiver: BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val bundle = intent.getBundleExtra("analytics_bundle")
    bundle?.let { Analytics.logEvent("BRINETIA_PUSH_DISMISSED", it, context) }
  }
}
