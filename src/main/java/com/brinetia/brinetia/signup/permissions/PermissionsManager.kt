/*
 * Checks and requests the two special permissions the permissions sheet asks for: drawing over
 * other apps and usage access. Each check returns true on OS versions older than the API it
 * depends on. Both goTo functions start a companion service first, attaching the game only when
 * called from GameDetails. They then open the matching system settings screen and show an error
 * dialog if it cannot be opened. shouldShowPermissionsSheet combines a remote feature flag with
 * both checks.
 */
package com.brinetia.brinetia.signup.permissions

import android.app.Activity
import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.services.OverlayService
import com.brinetia.brinetia.services.UsageAccessService
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog

object PermissionsManager {
    /**
     * True only when both permissions are granted, so the sheet keeps being offered while either
     * one is missing.
     */
    fun arePermissionsEnabled(context: Context) : Boolean {
        return isOverlayAllowed(context) && isUsageAccessAllowed(context)
    }

    /* checks if the overlay perm has been granted yet */
    fun isOverlayAllowed(context: Context) : Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true // automatically granted at install time
        } else {
            Settings.canDrawOverlays(context)
        }
    }

    /**
     * checks whether usage access has been granted, based on the app ops manager's
     * mode for the usage stats op
     */
    fun isUsageAccessAllowed(context: Context): Boolean {
        //on older OS versions this doesn't exist; permissions granted at install
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true
        }
        try {
            val packageManager = context.packageManager
            // The app's own uid and package name are looked up because app ops modes are checked
            // per uid and package.
            val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                applicationInfo.uid, applicationInfo.packageName)
            // Any mode other than allowed, such as ignored, errored or default, counts as not
            // granted.
            return mode == AppOpsManager.MODE_ALLOWED
        } catch (ignored: PackageManager.NameNotFoundException) { }
        // Reached only when the package lookup throws NameNotFoundException.
        return false
    }

    /* open overlay settings to get overlay permission */
    fun goToOverlaySettings(activity : Activity, game: Game) {
        //only run if SDK version is >= M
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        //begin OverlayService
        val serviceIntent = Intent(activity, OverlayService::class.java)
        // The game is attached only for the GameDetails screen; from any other activity the
        // service starts without it.
        if (activity is GameDetails) {
            serviceIntent.putExtra("game", game)
        }
        // The service is started before the settings screen is opened.
        activity.startService(serviceIntent)

        try {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${activity.packageName}")))
            // Skipped when no activity handles the intent, because the exception jumps straight to
            // the catch.
            activity.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        } catch (ex: ActivityNotFoundException) {
            BrinetiaErrorDialog.createBrinetiaErrorDialog(activity,
                ErrorResponses.OVERLAY_PERMISSION_ERROR)
        }
    }

    /* open usage access settings to get usage access permission */
    fun goToUsageAccessSettings(activity: Activity, game: Game?) {
        //only run if SDK version is >= LOLLIPOP
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }

        //begin UsageAccessService
        val serviceIntent = Intent(activity, UsageAccessService::class.java)
        if (game != null && activity is GameDetails) {
            serviceIntent.putExtra("game", game)
        }
        activity.startService(serviceIntent)

        try {
            // From Q onward the settings intent carries this app's package URI; on earlier
            // versions it opens the general usage access list.
            activity.startActivity(Intent(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                        Uri.parse("package:${activity.packageName}"))
                } else {
                    Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                }
            ))
        } catch(ex: SecurityException) {
            // A SecurityException while launching settings and a missing settings activity each
            // map to their own error response.
            BrinetiaErrorDialog.createBrinetiaErrorDialog(activity,
                ErrorResponses.USAGE_HUAWEI_ERROR)
        } catch (ex: ActivityNotFoundException) {
            BrinetiaErrorDialog.createBrinetiaErrorDialog(activity,
                ErrorResponses.USAGE_NOT_FOUND_ERROR)
        }
        // Unlike the overlay flow, the transition is applied whether or not the settings screen
        // actually opened.
        activity.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
    }

    fun shouldShowPermissionsSheet(context: Context): Boolean {
        // The sheet is shown only when the sheet parameter of permissions_v2 is true, which
        // defaults to false, and at least one permission is still missing.
        val feature = FeatureManager.getFeature("permissions_v2")
        return feature.getBooleanParam(
            "sheet", false
        ) && !arePermissionsEnabled(context)
    }
}
