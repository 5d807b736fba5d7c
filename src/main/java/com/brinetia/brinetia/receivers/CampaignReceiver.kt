/*
 * Handles campaign push messages by first filtering them on the device and then asking the server
 * to confirm them before a notification is shown. campaignNotification is the entry point: it logs
 * receipt, runs localVerification against the bundle's time window, minimum app version, age range
 * and gender, and stops if any check fails. setServerTimeCheck then calls triggerNotification,
 * either at once or after a random delay. The server reply decides between a general campaign
 * notification and one for a specific game. Every value used comes from the push bundle or the
 * user, so nothing is kept between calls.
 */
package com.brinetia.brinetia.receivers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.brinetia.common.game.BaseGame
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.services.NotificationSender
import com.brinetia.brinetia.user.User
import java.util.Locale
import java.util.Random

object CampaignReceiver {

    private const val MIN_AGE_KEY = "minage"
    private const val MAX_AGE_KEY = "maxage"
    private const val GENDER_KEY = "gender"
    private const val MIN_VERSION_KEY = "min_version"
    private const val START_KEY = "start"
    private const val END_KEY = "end"
    private const val TIME_DELTA_KEY = "time_delta"

    private const val CAMPAIGN_ID_KEY = "camp_id"
    private const val TRIG_KEY = "trig"
    private const val SECRET_KEY = "secret"
    private const val PID_KEY = "pid"

    /**
     * The default of "" makes a missing camp_id count as not a campaign.
     */
    fun isCampaign(data: Bundle): Boolean {
        val camp = data.getString(CAMPAIGN_ID_KEY, "")
        return camp.isNotEmpty()
    }

    private fun localVerification(context: Context, mBundle: Bundle, user: User): Boolean {
        // A value that fails to parse throws, and the campaign is then rejected.
        try {
            val start = mBundle.getString(START_KEY, "0").toLong()
            val end = mBundle.getString(END_KEY, "0").toLong()
            // The device clock is shifted by the offset that CommunicationManager reports before
            // it is compared with start and end.
            val now = System.currentTimeMillis() + CommunicationManager.getInstance(context).timezoneOffset

            // An end of 0 means no upper bound. For example, with start=1000, end=0 and now=5000
            // the check passes, but with end=4000 it fails.
            if (now < start
                || end != 0L && now > end)
                return false

            // Version names are compared part by part between the dots, so each part of the
            // installed versionName must parse as a number.
            val minVersion = mBundle.getString(MIN_VERSION_KEY, "0")
            val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName

            // For example, installed "1.10" against a minimum of "1.9" compares 10 with 9, so the
            // result is positive and the campaign passes. The default minimum of "0" lets any
            // installed version through.
            if (compareVersions(installed, minVersion) < 0)
                return false

            val minAge = mBundle.getString(MIN_AGE_KEY, "0").toInt()
            val maxAge = mBundle.getString(MAX_AGE_KEY, "0").toInt()
            val age = user.ageFromUser

            // A maxAge of 0 means no upper age limit, and the default minAge of 0 sets no lower
            // limit for a non-negative age.
            if (age < minAge
                || maxAge != 0 && age > maxAge)
                return false

        } catch (e: Exception) {
            return false
        }

        val gender = mBundle.getString(GENDER_KEY, "")
        val userGender: String = user.genderFromUser

        // Only the campaign's gender is lowercased, so the user's value must already be lowercase
        // to match.
        if (gender.isNotEmpty()
            && gender.lowercase(Locale.US) != userGender)
            return false

        return true
    }

    /**
     * Returns the sign of the first part that differs, and a missing part counts as 0, so "2"
     * equals "2.0". A part that is not numeric throws, and the try block in localVerification
     * catches it.
     */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split(".").map { it.trim().toInt() }
        val y = b.split(".").map { it.trim().toInt() }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    private fun setServerTimeCheck(context: Context, mBundle: Bundle, title: String, body: String) {
        var timeDelta = 0

        try {
            // If time_delta is unparseable it stays 0, so the server check runs immediately.
            timeDelta = mBundle.getString(TIME_DELTA_KEY, "0").toInt()
        } catch (e: Exception) { }

        if (timeDelta == 0) {
            triggerNotification(context, mBundle, title, body)
            return
        }

        // The delay is drawn from 0 up to but not including timeDelta milliseconds. The task is
        // posted to the main looper, so the context and bundle stay held until it runs.
        val randomTime = Random().nextInt(timeDelta).toLong()
        Handler(Looper.getMainLooper()).postDelayed({
            triggerNotification(context, mBundle, title,body)
        }, randomTime)
    }

    private fun triggerNotification(context: Context, mBundle: Bundle, title: String, body: String) {
        val campId = mBundle.getString(CAMPAIGN_ID_KEY, "")
        val trig = mBundle.getString(TRIG_KEY, "")
        val secret = mBundle.getString(SECRET_KEY, "")
        val pid = mBundle.getString(PID_KEY, "")
        val mParams = Bundle()
        mParams.putString("CAMP_ID", campId)
        Analytics.logEvent("CAMPAIGN_SERVER_CHECK", mParams)

        // A missing trig, secret or pid is sent to the server as "".
        CommunicationManager.getInstance(context).triggerCampaign(context, campId, trig?:"", secret?:"", pid?:"",
            object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse?) {
                super.onSuccess(response)

                // Both objects are read from the same response data, and if neither one is
                // present, no notification is posted.
                val campaignData = JSONParser.parseJSONObject(response?.data, "campaign")
                val gameData = JSONParser.parseJSONObject(response?.data, "game")

                if (gameData == null
                    && campaignData == null) {
                    Analytics.logEvent("CAMPAIGN_FAIL_SERVER_CHECK", mParams)
                    return
                }

                // If the response holds both objects, the campaign branch is taken. Both branches
                // use campId.hashCode() as the notification id.
                if (campaignData != null) {
                    val sender = NotificationSender()
                    val extras = NotificationSender.getCampaignPushBundle(campId, "global_campaign")
                    val intent = Intent(context, MainActivity::class.java).putExtra("page_extra", 0)
                    Analytics.logEvent("CAMPAIGN_GLOBAL_SUCCESS", mParams)
                    sender.sendBrinetiaNotification(context, title, body, context.getString(R.string.boost_channel),
                        campId.hashCode(), intent, extras)
                } else {
                    // The parsed game is attached to the intent so that MainActivity can open its
                    // details, and its package number is added to the analytics parameters.
                    val game: BaseGame = Game(gameData)
                    val sender = NotificationSender()
                    val extras = NotificationSender.getCampaignPushBundle(campId, game.packageNumber, "game_campaign")
                    val intent = Intent(context, MainActivity::class.java)
                        .putExtra("from", 1)
                        .putExtra("com.brinetia.brinetia.GAME_DETAILS", game)
                    mParams.putString("PID", game.packageNumber)
                    Analytics.logEvent("CAMPAIGN_GAME_SUCCESS", mParams)
                    sender.sendBrinetiaNotification(context, title, body, context.getString(R.string.boost_channel),
                        campId.hashCode(), intent, extras)
                }
            }

            // On failure the error is only logged, and no notification is sent.
            override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                super.onFailure(errorDomain, errorMessage, errCode)
                Analytics.logError(context, errorDomain, errorMessage, errCode)
            }

        })
    }

    /**
     * This method returns before any network call if the local checks fail, and each outcome is
     * logged with the campaign id.
     */
    fun campaignNotification(context: Context, data: Bundle, localUser: User, title: String, body: String) {
        val mParams = Bundle()
        mParams.putString("CAMP_ID", data.getString(CAMPAIGN_ID_KEY, ""))
        Analytics.logEvent("CAMPAIGN_PUSH_RECEIVED", mParams)
        if (!localVerification(context, data, localUser)) {
            Analytics.logEvent("CAMPAIGN_FAIL_LOCAL_CHECK", mParams)
            return
        }

        //delayed server check to trigger notification
        setServerTimeCheck(context, data, title, body)
    }
}
