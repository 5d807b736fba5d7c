/*
 * On start, it may post a help notification, then polls every 500 ms until overlay permission is
 * granted. Once granted, it logs the event and redirects once. The redirect goes to usage access
 * settings, game details or the app's main flow, depending on the "permissions_v2" feature and
 * whether a game was passed. It then cancels the notification and stops itself. While permission
 * is missing, each tick returns without doing anything.
 */
package com.brinetia.brinetia.services

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.signup.permissions.PermissionsManager
import com.brinetia.brinetia.utils.FeatureManager

class OverlayService : LoopService()
{
    private var game: Game? = null

    init
    {
        super.setDelay(500)
        super.setTask {
            checkOverlayPermission()
        }
    }

    private fun checkOverlayPermission()
    {
        if (!PermissionsManager.isOverlayAllowed(this))
            return

        Analytics.logEvent("OVERLAY_ACCEPTED", this)

        val feature = FeatureManager.getFeature("permissions_v2")
        val combinePermissions = feature.getBooleanFromIntParam("combined_permissions")
        val sheet = feature.getBooleanParam("sheet", false)
        val hasUsageAccess = PermissionsManager.isUsageAccessAllowed(this)

        // Usage access settings win only when the sheet is off, combined permissions are on and
        // usage access is missing. For example, sheet=false, combined=true with usage access
        // granted goes to the game or the main flow instead.
        if (!sheet && combinePermissions && !hasUsageAccess)
        {
            redirectToUsageAccess()
        }
        else if (game != null)
        {
            redirectToGame(sheet)
        }
        else
        {
            redirectToBrinetia()
        }

        // Uses the same id the notification was posted with in displayNotification.
        val mNotifyMan = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotifyMan.cancel(OVERLAY_CHANNEL_ID)
        stopSelf()
    }

    private fun displayNotification()
    {
        // The help notification is only posted on API levels above Q.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
        {
            return
        }

        val feature = FeatureManager.getFeature("permissions_v2")
        val combinePermissions = feature.getBooleanFromIntParam("combined_permissions")
        val sheet = feature.getBooleanParam("sheet", false)

        // It also needs the feature enabled and at least one of the combined or sheet options on.
        if (!feature.enabled || !(combinePermissions || sheet))
        {
            return
        }

        var title = feature.getStringParam("overlay_notification_title")
        var message = feature.getStringParam("overlay_notification_message")
        // Empty remote strings fall back to the bundled resources.
        title = title.ifEmpty { getString(R.string.overlay_notification_title) }
        message = message.ifEmpty { getString(R.string.overlay_notification_message) }
        val bundle = NotificationSender.getPushBundle("overlay_help")
        NotificationSender().sendBrinetiaNotification(this, title, message, getString(R.string.brinetia_channel), OVERLAY_CHANNEL_ID, null, bundle, true, false)
    }

    private fun redirectToGame(usageAccessSheet: Boolean)
    {
        // Unlike the other redirects, this does nothing when AppManager has no context, rather
        // than falling back to the service.
        val mContext: ContextWrapper = AppManager.getContext() ?: return

        GameDetails.startActivity(mContext, game, flags = Intent.FLAG_ACTIVITY_CLEAR_TOP, permissionsSheet = usageAccessSheet)
    }

    private fun redirectToBrinetia()
    {
        val mContext: ContextWrapper = AppManager.getContext() ?: this
        // Navigation only happens while the app is not in the foreground, and the slide transition
        // applies only when the context is an Activity.
        if (!AppManager.getForeground())
        {
            AppManager.goToAppropriateScreen(mContext, true)
            if (mContext is Activity)
            {
                mContext.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
            }
        }
    }

    private fun redirectToUsageAccess()
    {
        val mContext: ContextWrapper = AppManager.getContext() ?: this

        // Settings are opened only from an Activity context; with the service fallback nothing
        // opens, but the service still stops afterwards.
        if (mContext is Activity)
        {
            PermissionsManager.goToUsageAccessSettings(mContext, game)
        }
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        super.onStartCommand(intent, flags, startId)
        displayNotification()
        // game stays null when the "game" extra is absent or not a Game; the timer has already
        // started by this point.
        game = intent?.getSerializableExtra("game") as? Game
        return START_STICKY
    }

    companion object
    {
        private const val OVERLAY_CHANNEL_ID: Int = 14001
    }
}
