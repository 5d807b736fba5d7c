package com.brinetia.brinetia.analytics

import android.content.Context
import android.content.Intent
import com.brinetia.brinetia.LaunchActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.notifications2.general.view.CustomNotification
import com.brinetia.brinetia.user.UserManager

/**
 * The install push (AlarmReceiver INSTALL_PUSH): reminds someone who installed the app but never
 * signed up to come back. The splash screen cancels the alarm once it is seen.
 */
object ReferrerForwarder {

    private const val INSTALL_PUSH_CHANNEL_ID = 5

    fun sendNotification(context: Context) {
        // Anyone already signed in needs no reminder.
        if (UserManager.localUser() != null) return

        Analytics.logEvent("INSTALL_PUSH_SENT", context = context)
        CustomNotification.Builder()
            .setTitle(context.getString(R.string.app_name))
            .setBody(context.getString(R.string.brinetia_description))
            .setIntent(Intent(context, LaunchActivity::class.java))
            .setChannelId(INSTALL_PUSH_CHANNEL_ID)
            .setType("install")
            .build()
            .show(context)
    }
}
