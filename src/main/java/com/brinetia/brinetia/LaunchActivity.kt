package com.brinetia.brinetia

import android.os.Bundle
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.deeplink.DeepLinkManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.profile.create.walkthrough.WalkthroughManager
import com.brinetia.brinetia.timeplay.TimeTrackingKt
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager

/**
 * The launcher. Home icon, game shortcuts and deep links all arrive here, and it hands on to the
 * right screen: a game launch through MainActivity, a deep link target, the walkthrough, or the
 * screen AppManager.goToAppropriateScreen picks. It shows nothing of its own and leaves the back
 * stack once the next screen covers it.
 */
class LaunchActivity : BrinetiaActivity() {

    /**
     * Keeps the manifest's launch theme instead of the user's app theme.
     */
    override fun isThemeLocked(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A shortcut or notification game launch: MainActivity opens shortly with the game.
        if (TimeTrackingKt.handleGameLaunchRedirect(this, intent)) return

        // Validate and newsletter links redirect once their request returns or times out; game
        // and newsletter links open MainActivity at once. The Facebook app link pins its game.
        if (DeepLinkManager.parseIntentForDeepLink(this) || DeepLinkManager.parseFBDeepLink(this)) return

        if (UserManager.localUser() != null) {
            DeepLinkManager.launchRedirect(this, intent)
            return
        }

        // Before sign-up: the sign-up features decide the walkthrough pages. A failed or slow
        // request (2 s, no retry) moves on with the features saved last time.
        CommunicationManager.getInstance().getSignUpFeatures(this, object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse) {
                FeatureManager.saveSignUpFeatures(JSONParser.parseJSONObject(response.data, "features"))
                onSignUpFeatures()
            }

            override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                onSignUpFeatures()
            }
        })
    }

    private fun onSignUpFeatures() {
        WalkthroughManager.initialize()
        DeepLinkManager.launchRedirect(this, intent)
    }

    override fun onStop() {
        super.onStop()
        // Transient: once the next screen is in front, back must not return here.
        if (!isChangingConfigurations) finish()
    }
}
