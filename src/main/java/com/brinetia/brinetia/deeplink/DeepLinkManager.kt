/*
 * Routes links that opened an activity to the right screen. parseIntentForDeepLink reads
 * ACTION_VIEW URIs: it either starts email or newsletter token validation, or opens MainActivity
 * for a game or the newsletter page. parseFBDeepLink handles App Links that carry a game pid.
 * Token validation arms a 3000 ms fallback on the shared handler and calls the server; whichever
 * finishes first runs launchRedirect, and the redirected flag lets it act only once until cleared.
 */
package com.brinetia.brinetia.deeplink

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler

import bolts.AppLinks

import com.facebook.FacebookSdk
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.mixlist.gamelists.GameListManager
import com.brinetia.brinetia.profile.create.walkthrough.WalkthroughActivity
import com.brinetia.brinetia.profile.create.walkthrough.WalkthroughManager

object DeepLinkManager {

    /**
     * Matched with contains against the last path segment, so a segment only has to include this
     * text.
     */
    private const val ONE_LINK_URL                  = "ZGRQ"
    private const val EMAIL_VALIDATION_URL          = "validate"
    /**
     * The key includes the '=' and is six characters long, which the substring(6) in
     * parseIntentForDeepLink relies on.
     */
    private const val EMAIL_VALIDATION_TOKEN_KEY    = "token="
    private const val GAME_DETAILS_KEY              = "game_details"
    private const val NEWSLETTER_CONFIRMATION_URL   = "newsletter"

    /**
     * Milliseconds before the fallback redirect fires.
     */
    private const val VALIDATION_TIMEOUT = 3000L

    /**
     * Preference keys under which the server's "redirect" field is stored before redirecting.
     */
    const val EMAIL_VALIDATION_RESULT = "email_validation_result"
    const val NEWSLETTER_CONFIRMATION_RESULT = "newsletter_confirmation_result"

    private const val NEWSLETTER_KEY = "newsletter"

    /**
     * Limits launchRedirect to one run per handled link; parseIntentForDeepLink and reset clear
     * it.
     */
    private var redirected = false
    private val handler = Handler()

    private fun confirmNewsletter(activity: Activity, intent: Intent, token: String) {
        Analytics.logEvent("NEWSLETTER_CONFIRM_REDIRECT")
        // The fallback is armed before the request, so the user is still redirected after the
        // timeout if onSuccess never runs.
        addDelayedLaunchRedirect(activity, intent)

        CommunicationManager.getInstance().validateNewsletter(activity, token, object: BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse) {
                Analytics.logEvent("NEWSLETTER_CONFIRM_SUCCESS")

                val redirectResponse = JSONParser.parseJSONString(response.data, "redirect")
                PrefUtils.saveToPrefs(NEWSLETTER_CONFIRMATION_RESULT, redirectResponse)
                launchRedirect(activity, intent)
            }
        })
    }

    private fun gameDetailsRedirect(activity: Activity, pid: String) {
        activity.startActivity(
            Intent(activity, MainActivity::class.java).putExtra("pid", pid))
    }

    private fun newsletterRedirect(activity: Activity) {
        activity.startActivity(
            Intent(activity, MainActivity::class.java)
                .putExtra("page_extra", 7)
                .putExtra("newsletter_extra", true))
    }

    private fun validateEmail(activity: Activity, intent: Intent, token: String) {
        Analytics.logEvent("VALIDATE_LINK_REDIRECT")
        addDelayedLaunchRedirect(activity, intent)

        CommunicationManager.getInstance().validate(activity, token, object: BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse) {
                Analytics.logEvent("VALIDATE_LINK_SUCCESS")

                val redirectResponse = JSONParser.parseJSONString(response.data, "redirect")
                PrefUtils.saveToPrefs(EMAIL_VALIDATION_RESULT, redirectResponse)
                launchRedirect(activity, intent)
            }
        })
    }

    fun addDelayedLaunchRedirect(activity: Activity, intent: Intent) {
        handler.postDelayed({ launchRedirect(activity, intent) }, VALIDATION_TIMEOUT)
    }

    // redirects only once; cancels any pending delayed redirect
    fun launchRedirect(activity: Activity, intent: Intent) {

        if (!redirected) {
            redirected = true
            // Drops the pending fallback posted by addDelayedLaunchRedirect, along with any other
            // message queued on this handler.
            handler.removeCallbacksAndMessages(null)

            if (WalkthroughManager.shouldShow(activity)) {
                activity.startActivity(Intent(activity, WalkthroughActivity::class.java))
                activity.overridePendingTransition(R.anim.fade_in_slowly, R.anim.fade_out_slowly)
            } else {
                AppManager.goToAppropriateScreen(activity, intent.extras)
            }
            // The link-handling activity finishes on both paths once the next screen is started.
            activity.finish()
        }
    }

    fun parseFBDeepLink(activity: Activity): Boolean {
        val intent = activity.intent
        if (intent != null) {
            FacebookSdk.sdkInitialize(activity)
            AppLinks.getTargetUrlFromInboundIntent(activity, intent)?.let {
                val url: Uri = Uri.parse(it.toString())
                // On a null value, toString gives the text "null", so only an empty af_sub2
                // returns false here; a missing one still reaches the game lookup.
                val pid = url.getQueryParameter("af_sub2").toString()
                if (pid.isEmpty()) return false
                // True is returned only when the pid matches a known game; an unknown pid falls
                // through to false.
                GameListManager.getGameByPid(pid)?.let {
                    val bundle = Bundle()
                    bundle.putString("PID", pid)
                    bundle.putString("TYPE", "deeplink")
                    Analytics.logEvent("DEEPLINK_SET_PINNED_GAME", bundle)
                    // Earlier pinned state is reset before the new game is pinned, and the pid is
                    // saved under the rotating "last_pinned" cache key.
                    GameManager.getInstance().resetAlreadyPinned()
                    GameManager.getInstance().pinnedGame = it
                    PrefUtils.saveToPrefs(GameManager.getRotatingPinnedCacheKey("last_pinned"), pid)
                    gameDetailsRedirect(activity, pid)
                    return true
                }
            }
        }
        return false
    }

    // returns a boolean indicating whether one of our supported DeepLinks was hit
    fun parseIntentForDeepLink(activity: Activity): Boolean {
        // Each new inbound intent gets a fresh single redirect.
        redirected = false

        val intent = activity.intent ?: return false
        
        val action = intent.action ?: return false
        val data = intent.data ?: return false
                
        // Only ACTION_VIEW intents with data are handled; anything else returns false.
        if (action == Intent.ACTION_VIEW) {

            val uriLastPathSegment = data.lastPathSegment ?: ""
            val query = data.query ?: ""

            val urlAction = uriLastPathSegment
            // email validation urls take the form .../validate?token=someString
            val hasToken = query.startsWith(EMAIL_VALIDATION_TOKEN_KEY)
            // For example, a query of "token=abc" gives hasToken true and token "abc".
            val token = if (hasToken) query.substring(6) else ""
            // A game pid is read only when the last segment contains ONE_LINK_URL; otherwise it
            // stays empty.
            val gamePid = if (uriLastPathSegment.contains(ONE_LINK_URL)) data.getQueryParameter(GAME_DETAILS_KEY) ?: "" else ""

            // Branches are checked in order, so a token-bearing validate or newsletter link wins
            // over any later match.
            when {

                EMAIL_VALIDATION_URL == urlAction && hasToken -> validateEmail(activity, intent, token)
                NEWSLETTER_CONFIRMATION_URL == urlAction && hasToken -> confirmNewsletter(activity, intent, token)
                gamePid.isNotEmpty() -> gameDetailsRedirect(activity, gamePid)
                uriLastPathSegment.contains(ONE_LINK_URL) && data.getBooleanQueryParameter(NEWSLETTER_KEY, false) -> newsletterRedirect(activity)
                else -> return false

            }

            // True for every matched branch, although the token branches redirect later, on
            // success or on timeout.
            return true
        }
        return false
    }

    /**
     * Lets launchRedirect act again without a new call to parseIntentForDeepLink.
     */
    fun reset() {
        redirected = false
    }

}
