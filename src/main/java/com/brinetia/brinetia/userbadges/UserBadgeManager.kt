/*
 * Keeps a per-user, in-memory cache of server badges and derives the daily play streak and the
 * buy-back offer from it. getDailyPlay and showDailyPlayBuyBack both go through getUserBadges,
 * which reuses the cache on the same calendar day and otherwise queues callers so overlapping
 * requests share one fetch. Each fetch also writes the streak and buy-back values to preferences
 * under uid-based keys. showDailyPlayBuyBack reads those values once and then removes them.
 * needsUpdating clears the cache whenever the logged-in uid changes, before it checks the cache's
 * age.
 */
package com.brinetia.brinetia.userbadges

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.badges.Badge
import com.brinetia.brinetia.dailyplay.DailyPlayBuyBackActivity
import com.brinetia.brinetia.dailyplay.DailyPlayCompleteActivity
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.timeplay.TimeHelper
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import org.apache.commons.lang3.time.DateUtils
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

object UserBadgeManager {
    private const val BUYBACK_DEADLINE: String = "buyback_deadline"
    const val PREVIOUS_STREAK: String = "previous_streak"
    const val BUYBACK_COST: String = "buyback_cost"
    private const val DAILY_PLAY_STREAK: String = "daily_play_streak"
    private const val DAILY_PLAY_BADGE_ID : String = "m001"

    /**
     * uid of the account whose badges are cached; needsUpdating compares it with the local user to
     * detect an account switch.
     */
    private var uid: String = "placeholder"
    /**
     * Time of the last successful fetch; 0 makes needsUpdating report stale.
     */
    private var lastUpdated: Long = 0L        // ms
    /**
     * True while a fetch is in flight, so later callers only queue their success callback.
     */
    var currentlyUpdating: Boolean = false
    var streakRestored: Boolean = false
    var lastPlayed : Long = 0L                 // ms
    /**
     * Pending success callbacks, invoked and cleared on success and cleared without being invoked
     * on failure; null entries are skipped by the safe call.
     */
    val callbacks: MutableList<((List<Badge>) -> Unit)?> = mutableListOf()
    private var userBadges: MutableList<Badge> = mutableListOf()
    /**
     * Daily play badge from the previous getDailyPlay result, used to detect the change from not
     * completed to completed.
     */
    private var previousDailyPlayBadge : DailyPlayBadge? = null

    // badge type 5 is the daily play badge
    fun getDailyPlayFromBadges(badges : List<Badge>) : DailyPlayBadge? {
        // Returns null when no type-5 badge exists or when it is not a DailyPlayBadge.
        return badges.find { it.badgeType == 5 } as? DailyPlayBadge
    }

    // fetches the user badges array
    private fun getUserBadges(
        context : Context,
        onFetchSuccess : ((List<Badge>) -> Unit)?,
        onFetchFailure : ((String, String, Int) -> Unit)?
    ) {

        // Without a local user, neither callback is invoked.
        val user = UserManager.localUser() ?: return

        if (!needsUpdating()) {
            // Hands back the cached mutable list itself, not a copy.
            onFetchSuccess?.invoke(userBadges)
            return
        }

        // Queued before the in-flight check, so a caller arriving mid-fetch still receives the
        // result; only the caller that starts the fetch gets its failure callback.
        callbacks.add(onFetchSuccess)

        if (currentlyUpdating) return

        currentlyUpdating = true
        // Emptied before fetching so new badges are not appended to old ones.
        userBadges.clear()

        CommunicationManager.getInstance().fetchUserBadges(
            context,
            object : BrinetiaHttpResponseHandler() {
                override fun onFailure(
                    errorDomain : String,
                    errorMessage : String,
                    errCode : Int
                ) {
                    super.onFailure(errorDomain, errorMessage, errCode)
                    currentlyUpdating = false

                    // send the error to the failure callback
                    onFetchFailure?.invoke(errorDomain, errorMessage, errCode)

                    callbacks.clear()
                }

                override fun onSuccess(response : BrinetiaServerResponse?) {
                    super.onSuccess(response)
                    currentlyUpdating = false

                    val jsonBadges = JSONParser.parseJSONArray(response?.data, "userBadges")
                    val dailyPlayParams = JSONParser.parseJSONObject(response?.data, "dailyPlayParams")

                    // The buy-back values are stored from the same response before the badges are
                    // built.
                    storeBuyBackData(user, response?.data)

                    // create the badges array
                    for (i in 0 until jsonBadges.length()) {
                        val jsonBadge = JSONParser.parseJSONObject(jsonBadges, i)
                        // Any type other than 5 gives null and is skipped.
                        val badge = constructUserBadge(jsonBadge, dailyPlayParams)
                        badge?.let {
                            userBadges.add(it)
                            // store the streak so it can be read without fetching
                            if (badge is DailyPlayBadge) {
                                // Saved under dailyPlayKey, which getCurrentStreak reads when no
                                // badge is cached.
                                PrefUtils.saveToPrefs(dailyPlayKey(user), badge.currentStreak.toString())
                            }
                        }
                    }

                    // needsUpdating now treats the cache as fresh until local midnight.
                    lastUpdated = System.currentTimeMillis()

                    callbacks.forEach {
                        it?.invoke(userBadges)
                    }

                    callbacks.clear()
                }
            }
        )
    }

    private fun buybackDeadlineKey(user : User) = user.uid + "_" + BUYBACK_DEADLINE
    private fun previousStreakKey(user : User) = user.uid + "_" + PREVIOUS_STREAK
    private fun buybackCostKey(user : User) = user.uid + "_" + BUYBACK_COST

    /**
     * The fallback streak read from preferences is not checked for its age.
     */
    fun getCurrentStreak(localUser: User, fallback : Boolean = true) : Int {
        // round the last update up to the end of its day to compare,
        // and keep the streak anyway if the card was completed
        previousDailyPlayBadge?.let {
            // The update time is rounded up to the next day boundary, so an update at 3 pm keeps
            // the streak until the following midnight.
            val endDate = DateUtils.ceiling(Date(it.lastUpdated), Calendar.DATE)
            // If the card is incomplete and its day has ended, the streak reads 0.
            return if (Date().before(endDate) || it.isComplete) it.currentStreak else 0
        }

        return if (fallback) {
            PrefUtils.getInt(dailyPlayKey(localUser))
        } else {
            0
        }
    }

    fun getDailyPlay(
        context: Context,
        onFetchSuccess : ((DailyPlayBadge?) -> Unit)?,
        onFetchFailure : ((String, String, Int) -> Unit)?
    ) {
        getUserBadges(
            context,
            {
                // On the first fetch previousDailyPlayBadge is null, so the completion screen
                // cannot fire until a second result arrives.
                getDailyPlayFromBadges(it)?.let { badge ->
                    // state 1 is completed, state 0 is not completed
                    if (badge.badgeState == 1 &&
                        previousDailyPlayBadge?.badgeState == 0) {

                        // if the user is in the app then take them to the activity
                        if (TimeHelper.getCurrentApp(context) == context.packageName &&
                            context is MainActivity
                        ) {
                            // The smart cast to MainActivity allows the pending transition call
                            // below.
                            context.startActivity(
                                Intent(context, DailyPlayCompleteActivity::class.java)
                                    .putExtra("dailyPlayBadge", badge)
                            )
                            context.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)

                        // otherwise, queue it up to be shown next time they open the app
                        } else {
                            // Stored on the user object so it can be shown when the app is next
                            // opened.
                            UserManager.localUser()?.dailyPlayBadge = badge
                        }
                    }

                    // Updated on every result that has a badge, so each completion change triggers
                    // only once.
                    previousDailyPlayBadge = badge
                }
                // Called with null when the response has no daily play badge.
                onFetchSuccess?.invoke(
                    getDailyPlayFromBadges(it)
                )
            },
            onFetchFailure
        )
    }

    /**
     * Builds a badge only for type 5; every other type returns null.
     */
    fun constructUserBadge(jsonBadge: JSONObject, dailyPlayParams: JSONObject) : Badge? {
        return when(JSONParser.parseJSONInteger(jsonBadge, "type")) {
            5 -> DailyPlayBadge(jsonBadge, dailyPlayParams)
            else -> null
        }
    }

    // badges need updating if they were cleared
    // or if they have not been updated since the start of today
    fun needsUpdating() : Boolean {
        // Without a user or uid this returns false, so getUserBadges serves whatever is cached,
        // even an empty list.
        val user = UserManager.localUser() ?: return false

        val userUid = user.uid ?: return false

        if (userUid != uid) {
            uid = userUid
            // Emptying the list makes the isEmpty check below force a fetch for the new account.
            clearBadgesOnLogout()
        }

        // Local midnight of the device's default calendar.
        val today = Calendar.getInstance()
        today.set(Calendar.HOUR_OF_DAY, 0)
        today.set(Calendar.MINUTE, 0)
        today.set(Calendar.SECOND, 0)
        today.set(Calendar.MILLISECOND, 0)
        val startOfDay = today.timeInMillis

        return lastUpdated < startOfDay || userBadges.isEmpty()
    }

    /**
     * Emptying the list forces the next fetch whatever lastUpdated says, while
     * previousDailyPlayBadge is kept so a completion can still be detected.
     */
    fun setBadgesToDirty() {
        lastPlayed = System.currentTimeMillis()
        userBadges.clear()
    }

    // for showing the daily play buy back popup
    fun showDailyPlayBuyBack(
        activity : Activity
    ) {

        val user = UserManager.localUser() ?: return

        val deadline = PrefUtils.getLong(buybackDeadlineKey(user))
        val previousStreak = PrefUtils.getInt(previousStreakKey(user))
        val buybackCost = PrefUtils.getInt(buybackCostKey(user))

        // The values are removed before the checks below, so each stored offer is considered once
        // even when it is not shown.
        PrefUtils.removeFromPrefs(buybackDeadlineKey(user))
        PrefUtils.removeFromPrefs(previousStreakKey(user))
        PrefUtils.removeFromPrefs(buybackCostKey(user))

        // if there is no buyback cost or the deadline has passed or user doesn't have enough
        if (buybackCost == 0 || (System.currentTimeMillis() > deadline) || buybackCost > user.credits) return

        // A stale cache causes a fetch here, and its errors are shown in an error dialog.
        getDailyPlay(
            activity,
            {
                // Without a daily play badge no buy-back screen opens.
                if (it == null) return@getDailyPlay

                activity.startActivity(
                    Intent(activity, DailyPlayBuyBackActivity::class.java)
                        .putExtra(PREVIOUS_STREAK, previousStreak)
                        .putExtra(BUYBACK_COST, buybackCost)
                        .putExtra("dailyPlayBadge", it)
                )
                activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            },
            { errDomain, errMessage, errCode ->
                BrinetiaErrorDialog.createBrinetiaErrorDialog(
                    activity,
                    errDomain,
                    errMessage,
                    errCode
                )
            }
        )
    }

    fun storeBuyBackData(user: User, data: JSONObject?) {

        // Nothing is stored unless the daily_play_restore feature is enabled.
        if (data == null || !FeatureManager.checkEnabled("daily_play_restore")) return

        val bbDeadline = JSONParser.parseJSONLong(data, "bbDeadline", 0L)
        val prevStreak = JSONParser.parseJSONInteger(data, "prevStreak")
        val bbCost = JSONParser.parseJSONInteger(data, "buyBackCost")

        // A zero cost means no offer, and any previously stored values stay in place.
        if  (bbCost == 0) return

        PrefUtils.saveToPrefs(
            buybackDeadlineKey(user),
            bbDeadline.toString()
        )
        PrefUtils.saveToPrefs(
            previousStreakKey(user),
            prevStreak.toString()
        )
        PrefUtils.saveToPrefs(
            buybackCostKey(user),
            bbCost.toString()
        )
    }

    /**
     * Joins the prefix and uid with no separator, unlike the buy-back keys.
     */
    fun dailyPlayKey(user : User) : String = DAILY_PLAY_STREAK + user.uid

    /**
     * Synchronized on the object, although the other members that touch userBadges are not.
     */
    @Synchronized
    fun clearBadgesOnLogout() {
        userBadges.clear()
        previousDailyPlayBadge = null
    }

    /**
     * Read-once flag: returns true once after updateDailyPlayBadge and then resets it.
     */
    fun streakRestored() : Boolean {
        return if (streakRestored){
            streakRestored = false
            true
        } else {
            false
        }
    }

    fun updateDailyPlayBadge(badge: DailyPlayBadge) {

        // Matches on the bgid m001 rather than on type 5; if no badge matches, the list is left
        // unchanged but the flag is still set.
        val index = userBadges.indexOfFirst { it.bgid == DAILY_PLAY_BADGE_ID }

        if (index >= 0) userBadges[index] = badge

        streakRestored =  true
    }

}
