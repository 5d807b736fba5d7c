/*
 * A top bar view that shows the local user's level, avatar and unit balance, and a ring that
 * animates progress toward the next level. setUpTopBar has to run first: it fills the views from
 * UserManager's cached user, wires the units and profile taps, and installs a ProgressRingDrawable
 * whose animator redraws the ring on each frame. updateLevel resets the ring to zero and fetches
 * profile stats from the server. From the response it refreshes features, avatars and the
 * displayed user, animates the ring to the new fraction, then hands the user to the caller. If
 * setUpTopBar found no local user, the ring is never installed and updateLevel skips the
 * animation.
 */
package com.brinetia.brinetia.main

import android.app.Activity
import android.content.Intent
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.avatars.AvatarManager
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.imageutils.ProgressRingDrawable
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.ledger.UnitLedgerActivity
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.profile.Profile
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils

import org.json.JSONObject

class MainTopBar(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    companion object {
        /**
         * Stroke width and ring size, each passed through ScreenUtils.getPixels before reaching
         * the drawable.
         */
        private const val PROGRESS_WIDTH = 3f
        private const val PROGRESS_LENGTH = 19.5f
    }

    private fun setProfileView(user: User) {
        val playerLevelView = this.findViewById<TextView>(R.id.player_level_view_shadow)
        val playerLevelMain = this.findViewById<TextView>(R.id.player_level_view)
        // Levels below 10 are zero-padded to two digits, so level 7 shows as "07" while 12 stays
        // "12"; the same text fills both the shadow and main views.
        val playerLevelText = if (user.playerLevel < 10) {
            "0" + user.playerLevel.toString()
        } else {
            user.playerLevel.toString()
        }
        playerLevelView.text = playerLevelText
        playerLevelMain.text = playerLevelText

        val playerPicture = this.findViewById<ImageView>(R.id.player_image)
        ImageHelper.displayImageFromUrl(user.avatarUrl, playerPicture)
    }

    fun setUpTopBar(activity: MainActivity) {
        // When no local user is cached, nothing here runs, leaving the tap listeners and the
        // progress ring unset.
        UserManager.localUser()?.let { user ->
            setProfileView(user)

            ScreenUtils.updateUnitsView(activity, user)
            findViewById<ViewGroup>(R.id.units_layout).setOnClickListener {
                activity.startActivity(Intent(activity, UnitLedgerActivity::class.java))
                activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }

            findViewById<View>(R.id.profile_tab).setOnClickListener(OneTimeClickListener {
                Profile.startProfileActivity(activity)
                activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            })

            val progressPXP = findViewById<ImageView>(R.id.progress_nav_pxp)
            val pxpRingDrawable = ProgressRingDrawable(activity as Context, R.attr.colorAccent,
                    ScreenUtils.getPixels(activity, PROGRESS_LENGTH), ScreenUtils.getPixels(activity, PROGRESS_WIDTH),
                    R.attr.drawableBackground)

            progressPXP.setImageDrawable(pxpRingDrawable)
            // On each animation frame the animator's current float goes to the drawable, and the
            // drawable that call returns is invalidated so the ring redraws.
            pxpRingDrawable.progressFill.addUpdateListener { animation ->
                val incrementalPercentage = animation.animatedValue as Float
                progressPXP.invalidateDrawable(pxpRingDrawable.setIncrementalPercentage(incrementalPercentage))
            }
        }
    }

    fun updateLevel(activity: Activity, callback: (User) -> Unit) {
        val progressPXP = findViewById<ImageView>(R.id.progress_nav_pxp)
        val ringDrawable = progressPXP.drawable
        (ringDrawable as? ProgressRingDrawable)?.setFinalPercentage(0f)
        CommunicationManager.getInstance().profileStats(activity, object: BrinetiaHttpResponseHandler() {
            override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                super.onFailure(errorDomain, errorMessage, errCode)
                // Shows an error dialog after the base handler's failure handling; callback is not
                // invoked on failure.
                BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, errCode)
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                val featuresData = JSONParser.parseJSONObject(response.data, "features")
                FeatureManager.setFeatures(featuresData)
                AvatarManager.parseAvatars(response.data)
                // If the response has no "user" object, the views keep their old values and
                // callback is never called.
                JSONParser.parseJSONObject(response.data, "user")?.let { userData: JSONObject ->
                    val user = User(userData)

                    ScreenUtils.updateUnitsView(activity, user)
                    setProfileView(user)

                    if (ringDrawable is ProgressRingDrawable) {
                        val pxpAchieved = user.pxp
                        val neededForNextLevel = user.pxpForLevel
                        // Fraction of the level reached, e.g. 30 pxp of 120 needed gives 0.25;
                        // because this is float division, a pxpForLevel of 0 gives infinity or NaN
                        // instead of throwing.
                        val newPercentage = pxpAchieved.toFloat() / neededForNextLevel
                        ringDrawable.setFinalPercentage(newPercentage)

                        // Starts the fill animator, whose update listener added in setUpTopBar
                        // redraws the ring frame by frame.
                        ringDrawable.progressFill.start()
                    }
                    callback(user)
                }
            }
        })
    }
}
