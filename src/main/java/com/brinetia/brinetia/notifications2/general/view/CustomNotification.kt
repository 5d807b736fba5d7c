/*
 * Builds an immutable notification from a Builder, either through its setters or by copying a
 * NotificationViewModel. show then either sends it through NotificationSender or logs an analytics
 * event for a skipped send. Because the constructor rejects an empty title, body or type, every
 * instance that exists has all three. canShowSwitch lets a view model stop a notification from
 * being displayed even though it was still built.
 */
package com.brinetia.brinetia.notifications2.general.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.notifications2.general.viewmodel.NotificationViewModel
import com.brinetia.brinetia.services.NotificationSender

/**
 * The constructor is private, so instances come only from Builder.build or buildFromViewModel.
 */
class CustomNotification private constructor(builder: Builder) {
    val title: String
    val body: String
    val type: String
    val channelId: Int
    val intent: Intent?
    val analyticsBundle: Bundle
    val canShowSwitch: Boolean

    init {
        title = builder.title
        body = builder.body
        type = builder.type
        channelId = builder.channelId
        intent = builder.intent
        analyticsBundle = builder.analyticsBundle
        canShowSwitch = builder.canShowSwitch

        // This is thrown at build time, so a Builder that never had setType called, leaving type
        // as "", fails here.
        if (title.isEmpty() || body.isEmpty() || type.isEmpty()) {
            throw RuntimeException("This is an invalid notification")
        }
    }

    /**
     * Depends on [canShowSwitch], which may be set from the notification view model.
     */
    private fun canShow(): Boolean {
        // After the check in init, title and body are never empty, so the result depends only on
        // canShowSwitch.
        return title.isNotEmpty() && body.isNotEmpty() && canShowSwitch
    }

    fun show(context: Context) {
        //a notification does not show if it fails one of the conditions to show
        if (canShow()) {
            // The channel name comes from the app's string resources, while channelId comes from
            // the builder.
            NotificationSender()
                    .sendBrinetiaNotification(
                            context,
                            title,
                            body,
                            context.getString(R.string.brinetia_channel),
                            channelId,
                            intent,
                            analyticsBundle
                    )
        } else {
            // Logged with the same bundle the sent notification would have carried, so a skipped
            // send is tagged with the same type.
            Analytics.logEvent(DIDNT_SEND_NOTIFICATION, analyticsBundle)
        }
    }

    class Builder {
        var title: String = ""
        var body: String = ""
        var type: String = ""
        var channelId: Int = 1126
        var intent: Intent? = null
        var analyticsBundle: Bundle = Bundle()
        var canShowSwitch: Boolean = true

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setBody(body: String): Builder {
            this.body = body
            return this
        }

        fun setType(type: String): Builder {
            this.type = type
            // Replaces any bundle assigned earlier, so a direct assignment to analyticsBundle only
            // takes effect if it comes after setType.
            this.analyticsBundle = NotificationSender.getPushBundle(type)
            return this
        }

        fun setChannelId(channelId: Int): Builder {
            this.channelId = channelId
            return this
        }

        fun setIntent(intent: Intent): Builder {
            this.intent = intent
            return this
        }

        /**
         * Overwrites every field, including values set earlier through the setters, and then
         * builds. It throws if the view model supplies an empty title, body or type.
         */
        fun buildFromViewModel(viewModel: NotificationViewModel): CustomNotification {
            title = viewModel.title
            body = viewModel.body
            type = viewModel.type
            channelId = viewModel.channelId
            intent = viewModel.intent
            analyticsBundle = viewModel.analyticsBundle
            // The check is read only once, here, so later changes in the view model do not affect
            // the notification that was built.
            canShowSwitch = viewModel.canShowCheck()
            return build()
        }

        fun build(): CustomNotification {
            return CustomNotification(this)
        }
    }

    companion object {
        private const val DIDNT_SEND_NOTIFICATION = "didnt_send_notification"
    }
}
