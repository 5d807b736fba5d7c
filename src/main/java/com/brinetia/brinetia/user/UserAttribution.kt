/*
 * Calls the backend's attribution request once per user id and set of referral params. The params
 * text is stored under the uid after a success and compared before each call.
 */
package com.brinetia.brinetia.user

import android.app.Activity
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.PrefUtils

/**
 * Tells the backend the install's referral params (user/attribution) once per user and set of
 * params.
 */
object UserAttribution {
    private const val SENT_KEY = "attribution_sent_"

    @JvmStatic
    fun sendAttribution(activity: Activity, user: User) {
        val params = AttributionHolder.getReferralParams()
        if (params.length() == 0) return
        val sent = params.toString()
        // Skips when the same text is already saved for this uid; a change in params sends again.
        if (PrefUtils.getFromPrefs(SENT_KEY + user.uid, "") == sent) return
        CommunicationManager.getInstance().setAttributionBranch(activity, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse) {
                // Saved only on success, so a failed send is tried again on the next call.
                PrefUtils.saveToPrefs(SENT_KEY + user.uid, sent)
            }
        })
    }
}
