package com.brinetia.brinetia.notifications2.general.viewmodel

import android.content.Intent
import android.os.Bundle

/**
 * Supplies the content of a notification.
 */
interface NotificationViewModel {
    /**
     * title, body and type must be non-empty, or buildFromViewModel throws.
     */
    val title: String
    val body: String
    val type: String
    val channelId: Int
    val intent: Intent
    val analyticsBundle: Bundle

    /**
     * Lets a notification be disabled from the outside, e.g. by a feature flag.
     */
    fun canShowCheck(): Boolean = true
}
