/*
 * Keeps the current and the previous contest in memory and mirrors both as Gson JSON in
 * preferences, so they are restored the first time the object is touched. fetchContests and
 * fetchContestsTest replace both slots from a server response. The join, pay and winner-seen calls
 * then change those same in-memory objects. Lookups prefer the current contest and fall back to
 * the previous one. The winner-dialog check combines the previous contest, the local user, the
 * tutorial state and a stored id of the last dialog shown.
 */
package com.brinetia.brinetia.contests

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.notifications.contest.ContestNotificationManager
import com.brinetia.brinetia.tutorial.TutorialOverlay
import com.brinetia.brinetia.user.UserManager

object ContestManager {
    const val CONTEST_KEY = "contest_key"
    const val LAST_CONTEST_KEY = "last_contest_key"
    const val LAST_CONTEST_DIALOG_KEY = "last_contest_dialog_key"
    /**
     * One week in milliseconds: 1000 × 60 × 60 × 24 × 7 = 604,800,000.
     */
    const val ONE_WEEK_MS: Long = 1000L * 60 * 60 * 24 * 7

    /**
     * Both fields are read from preferences when the object initializes, so their values come from
     * the last save.
     */
    private var mContest: Contest? = getSavedContest(CONTEST_KEY)
    private var mLastContest: Contest? = getSavedContest(LAST_CONTEST_KEY)

    /**
     * Returns null when the key is missing or the stored text is not valid Contest JSON. A stored
     * JSON null also reads back as null.
     */
    private fun getSavedContest(prefKey: String): Contest? {
        val jsonParser = Gson()
        val contestJSON = PrefUtils.getFromPrefs(prefKey, null)
        return contestJSON?.run {
            try {
                jsonParser.fromJson(contestJSON, Contest::class.java)
            } catch (e: JsonSyntaxException) {
                null
            }
        }
    }

    fun isEmpty(): Boolean {
        return mContest == null && mLastContest == null
    }

    /**
     * Returns the current contest if there is one, otherwise the previous contest.
     */
    fun getRelevantContest(): Contest? {
            return mContest ?: mLastContest
        }

    fun getCurrentContest(): Contest?
        = mContest

    val lastContest: Contest?
        get() = mLastContest

    /**
     * Clears only the in-memory copies. The saved preferences keep their JSON until the next fetch
     * overwrites them.
     */
    fun clearContest() {
        mContest = null
        mLastContest = null
    }

    /**
     * On success both slots are replaced, saved and handed to onContestSuccess. On failure the
     * handler's error fields go to onContestFailure and the cached contests are left as they were.
     */
    fun fetchContests(context: Context, onContestSuccess: ((Contest?, Contest?) -> Unit)?, onContestFailure: ((String?, String?, Int) -> Unit)?) {
        CommunicationManager.getInstance().getContests(
            context,
            object : BrinetiaHttpResponseHandler() {
                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    super.onFailure(errorDomain, errorMessage, errCode)
                    onContestFailure?.invoke(errorDomain, errorMessage, errCode)
                }

                override fun onSuccess(response: BrinetiaServerResponse) {
                    super.onSuccess(response)

                    val contestJSON = JSONParser.parseJSONObject(response.data, "contest")
                    // A missing "contest" object makes mContest null. A contest that is over is
                    // also dropped, but only after the notification check has run on it.
                    mContest = contestJSON?.let {
                        val contest = Contest(it)
                        // Dismiss the contest notification once the contest is complete
                        if (contest.isComplete) {
                            ContestNotificationManager.cancelNotification(context, 8)
                        }

                        if (contest.isOver) {
                            return@let null
                        }
                        contest
                    }
                    val lastContestJSON = JSONParser.parseJSONObject(response.data, "last_contest")
                    // The previous slot works the other way round: it keeps "last_contest" only
                    // when that contest is over.
                    mLastContest = lastContestJSON?.let {
                        val lastContest = Contest(it)
                        if (!lastContest.isOver) {
                            return@let null
                        }
                        lastContest
                    }
                    val gson = Gson()
                    // Null slots are saved too, because toJson(null) writes the literal null,
                    // which clears any older saved contest.
                    PrefUtils.saveToPrefs(CONTEST_KEY, gson.toJson(mContest))
                    PrefUtils.saveToPrefs(LAST_CONTEST_KEY, gson.toJson(mLastContest))
                    onContestSuccess?.invoke(mContest, mLastContest)
                }
            }
        )
    }

    /**
     * Uses the same parsing and filtering as fetchContests but skips the notification cancel, the
     * callbacks and the network call.
     */
    fun fetchContestsTest(response: BrinetiaServerResponse) {
        val contestJSON = JSONParser.parseJSONObject(response.data, "contest")
        mContest = contestJSON?.let {
            val contest = Contest(it)
            if (contest.isOver) {
                return@let null
            }
            contest
        }
        val lastContestJSON = JSONParser.parseJSONObject(response.data, "last_contest")
        mLastContest = lastContestJSON?.let {
            val lastContest = Contest(it)
            if (!lastContest.isOver) {
                return@let null
            }
            lastContest
        }
        val gson = Gson()
        PrefUtils.saveToPrefs(CONTEST_KEY, gson.toJson(mContest))
        PrefUtils.saveToPrefs(LAST_CONTEST_KEY, gson.toJson(mLastContest))
    }

    fun getContestById(id: String?): Contest? {
        // Branches compare by equality, so a null id returns null before any match is tried. When
        // a slot is empty its id expression is null, which cannot equal a non-null id.
        return when (id) {
            null -> null
            mContest?.contestId -> mContest
            mLastContest?.contestId -> mLastContest
            else -> null
        }
    }

    fun joinContest(context: Context, contestId: String, onContestSuccess: (() -> Unit)?, onContestFailure: ((String?, String?, Int) -> Unit)?) {
        // Only the in-memory current contest is marked joined. The saved JSON keeps its old value
        // until the next fetch.
        CommunicationManager.getInstance().joinContest(context, contestId, object : BrinetiaHttpResponseHandler() {
            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                super.onFailure(errorDomain, errorMessage, errCode)
                onContestFailure?.invoke(errorDomain, errorMessage, errCode)
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                super.onSuccess(response)
                mContest?.joined = true
                onContestSuccess?.invoke()
            }
        })
    }

    /**
     * Returns the id of the last contest whose winner dialog should be surfaced, or an empty string
     */
    fun getContestDialog(context: Context): String {
        val previousShownContests = PrefUtils.getFromPrefs(LAST_CONTEST_DIALOG_KEY, "")
        // Returns the empty string when there is no local user, no previous contest, or any
        // condition fails. The conditions are: a different id from the last dialog shown, state 2,
        // an end within ONE_WEEK_MS of now, a nonzero firstPlayed earlier than that end, not
        // isNewishUser, no pending tutorial, and winnerSeenTs not positive.
        return UserManager.localUser()?.run {
            return@run mLastContest?.let { lastContest ->
                if (lastContest.contestId != previousShownContests &&
                    lastContest.contestState == 2 &&
                    (System.currentTimeMillis() - lastContest.end) <= ONE_WEEK_MS &&
                    this.firstPlayed != 0L &&
                    (lastContest.end > this.firstPlayed) &&
                    !this.isNewishUser &&
                    !TutorialOverlay.shouldShowTutorial(context) &&
                    lastContest.winnerSeenTs <= 0
                ) {
                    return@let lastContest.contestId
                }
                ""
            }
        } ?: ""
    }

    fun payContest(context: Context, contestId: String, onContestSuccess: (() -> Unit)?, onContestFailure: ((String?, String?, Int) -> Unit)?) {
        // On success both joined and entered are set, but only in memory, and only if a current
        // contest exists.
        CommunicationManager.getInstance().payContest(context, contestId, object : BrinetiaHttpResponseHandler() {
            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                super.onFailure(errorDomain, errorMessage, errCode)
                onContestFailure?.invoke(errorDomain, errorMessage, errCode)
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                super.onSuccess(response)
                mContest?.joined = true
                mContest?.entered = true
                onContestSuccess?.invoke()
            }
        })
    }

    /**
     * The contest id is saved and winnerSeenTs is set before the server call, so the dialog check
     * rejects this contest even while the request is pending. The outcome is only logged to
     * Analytics. Nothing is done with no previous contest.
     */
    fun setLastContestDialogSeen(context: Context) {
        mLastContest?.let { lastContest ->
            PrefUtils.saveToPrefs(LAST_CONTEST_DIALOG_KEY, lastContest.contestId)
            lastContest.winnerSeenTs = System.currentTimeMillis()
            CommunicationManager.getInstance().setWinnerSeen(context, lastContest.ts,
                object : BrinetiaHttpResponseHandler() {
                    override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                        Analytics.logEvent("CONTEST_WINNER_SEEN_FAIL", lastContest.contestBundle)
                    }

                    override fun onSuccess(response: BrinetiaServerResponse) {
                        super.onSuccess(response)
                        Analytics.logEvent("CONTEST_WINNER_SEEN_SUCCESS", lastContest.contestBundle)
                    }
                }
            )
        }
    }
}
