/*
 * Runs checkUsageAccess as its LoopService task, with 500 passed as the delay, and acts once
 * PermissionsManager reports usage access as allowed. At that point it logs the acceptance, opens
 * GameDetails for the Game from the start intent or otherwise MainActivity, cancels the help
 * notification and stops itself. Each onStartCommand first posts that help notification, on API
 * levels below 29 and only when the permissions_v2 feature turns it on, then stores the intent's
 * game in the field the check reads.
 */
package com.brinetia.brinetia.services

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.signup.permissions.PermissionsManager
import com.brinetia.brinetia.utils.FeatureManager

class UsageAccessService : LoopService() {
    companion object {
        const val GAME_EXTRA = "game"
    }

    /**
     * Set only in onStartCommand; it stays null when the intent carries no Game, which sends the
     * user to MainActivity instead of the game screen.
     */
    private var game: Game? = null
    /**
     * Passed as the id to NotificationManager.cancel and also to sendBrinetiaNotification, so both
     * calls use one number.
     */
    private val USAGE_ACCESS_CHANNEL_ID = 14000

    init {
        setDelay(500)
        setTask { checkUsageAccess() }
    }

    private fun checkUsageAccess() {
        val granted = PermissionsManager.isUsageAccessAllowed(this)
        if (granted) {
            Analytics.logEvent("USAGE_ACCESS_ACCEPTED", this)
            val permissionsNewFlow = FeatureManager.getFeature("permissions_v2")
                     .getBooleanParam("sheet", false)
            if (game != null) {
                AppManager.context?.run {
                    GameDetails.startActivity(
                            this, game, flags = Intent.FLAG_ACTIVITY_CLEAR_TOP,
                            permissionsSheet = permissionsNewFlow
                    )
                }
            } else {
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK;
                // CLEAR_TOP removes activities above an existing MainActivity instead of stacking
                // another.
                val intent = Intent(this, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                startActivity(intent)
            }
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(USAGE_ACCESS_CHANNEL_ID)
            // Reached even when no activity was started, for example when AppManager.context is
            // null, so the service ends after the first granted check.
            stopSelf()
        }
    }

    private fun displayNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Skipped on API 29+
        } else {
            val permissionsFeature = FeatureManager.getFeature("permissions_v2")
            val isInPermissionsFlow = permissionsFeature.getBooleanFromIntParam(
                    "combined_permissions"
            )
            val permissionsNewFlow = permissionsFeature.getBooleanParam("sheet", false)
            if (permissionsFeature.enabled && (isInPermissionsFlow || permissionsNewFlow)) {
                val defTit = getString(R.string.usage_notification_title)
                val defBody = getString(R.string.usage_notification_message)
                // A non-empty remote string overrides the bundled resource; an empty title with a
                // set message mixes the default title with the remote body.
                val tit = if (permissionsFeature.getStringParam("usage_notification_title")
                                .isNotEmpty())
                    permissionsFeature.getStringParam("usage_notification_title")
                else
                    defTit
                val body = if (permissionsFeature.getStringParam("usage_notification_message")
                                .isNotEmpty())
                    permissionsFeature.getStringParam("usage_notification_message")
                else
                    defBody
                val pushBundle = NotificationSender.getPushBundle("usage_access_help")
                NotificationSender().sendBrinetiaNotification(
                        this, tit, body, getString(
                        R.string.brinetia_channel
                ), USAGE_ACCESS_CHANNEL_ID, null, pushBundle, true, false
                )
            }
        }
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        displayNotification()
        // Read after displayNotification; with START_STICKY the system may restart the service
        // with a null intent, which leaves game null.
        game = intent?.getSerializableExtra(GAME_EXTRA) as? Game
        return START_STICKY
    }


}
