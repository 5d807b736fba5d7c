/*
 * Shows a full-screen dialog saying that loyalty units were unlocked for the game passed in the
 * intent, with the game's name, its image and a slowly rotating rays graphic. onCreate fills the
 * views and stores the game's package number in pid, and the button and back handlers later send
 * pid with their analytics events. The button either moves an open game details screen to its
 * loyalty section or starts MainActivity; back simply closes. Without a usable game extra the
 * activity finishes at once.
 */
package com.brinetia.brinetia.gamedetails.loyaltyunits

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.FullscreenDialogActivity
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.timeplay.TimeHelper
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.RoundCornerShrinkable

class LoyaltyUnitsUnlockedActivity: FullscreenDialogActivity() {

    companion object {
        const val GAME_EXTRA = "game_extra"
    }

    /**
     * Set from the game in onCreate and read by both the button and back handlers; it keeps its
     * initial value when no game was supplied.
     */
    var pid = ""

    //sets up the acknowledge button of the dialog
    override fun setUpButton() {
        findViewById<View>(R.id.button).setOnClickListener {
            Bundle().apply {
                // The acknowledge event is logged before navigating, so it is recorded whichever
                // branch runs.
                putString("PID", pid)
                Analytics.logEvent("LOYALTY_UNITS_UNLOCK_ACKNOWLEDGE", this)
            }
            //either scroll the current game details to loyalty or open MainActivity
            val context = it.context
            // The details screen is reused only when the button's context is a GameDetails screen
            // and the app reported by TimeHelper matches pid; otherwise MainActivity is started
            // with the pid and a loyalty source extra.
            if (context is GameDetails && TimeHelper.getCurrentApp(this) == pid) {
                context.getViewPager()?.apply {
                    // Pages are switched only when needed, and the details fragment then scrolls
                    // to the loyalty section.
                    if (currentItem != GameDetails.DETAILS_PAGE) currentItem = GameDetails.DETAILS_PAGE
                    gameDetailsFragment.scrollToLoyalty()
                }
            } else {
                context.startActivity(Intent(context, MainActivity::class.java)
                    .putExtra("pid", pid)
                    .putExtra("from_unlock_notif", "loyalty")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            finish()
        }
    }

    override fun onBackPressed() {
        // Back counts as ignoring the unlock: the dialog closes and an ignore event carrying the
        // pid is logged.
        finish()
        Bundle().apply {
            putString("PID", pid)
            Analytics.logEvent("LOYALTY_UNITS_UNLOCK_IGNORE", this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loyalty_units_unlocked)

        //get the game from the intent
        val game = intent.getSerializableExtra(GAME_EXTRA) as? Game

        //enrich the activity with game data if provided
        game?.apply {
            // A missing or non-Game extra makes the safe cast null, skipping this block and
            // reaching finish(); inside it, packageNumber and imgURL come from the Game while
            // findViewById and getString resolve to the activity.
            pid = packageNumber

            findViewById<TextView>(R.id.game_name)?.text = title

            // The loyalty-units icon is inserted into the unlock message by StringHelper, sized 24
            // by 24 after ScreenUtils.getPixels converts each value.
            findViewById<TextView>(R.id.title)?.text = StringHelper.insertDrawable(
                getString(R.string.loyalty_units_unlock_message),
                createDrawable(
                    this@LoyaltyUnitsUnlockedActivity,
                    R.drawable.icon_loyalty_units
                ),
                ScreenUtils.getPixels(this@LoyaltyUnitsUnlockedActivity, 24),
                ScreenUtils.getPixels(this@LoyaltyUnitsUnlockedActivity, 24)
            )

            findViewById<RoundCornerShrinkable>(R.id.game_image)?.let { shrinkable ->
                ImageLoader.loadRecyclerImage(
                    shrinkable.context,
                    shrinkable,
                    imgURL,
                    null
                ) {
                    // The shadow is added in the callback passed to ImageLoader.
                    shrinkable.addShadow()
                }
            }

            val rays = findViewById<ImageView>(R.id.loyalty_units_rays)
            // An OutOfMemoryError while loading the rays image or animation is logged, and the
            // dialog still shows, without the rotating rays.
            try {
                rays.setImageResource(R.drawable.rays_grey)

                val rotateAnimation = AnimationUtils.loadAnimation(this@LoyaltyUnitsUnlockedActivity, R.anim.rotate_slow)
                // A linear interpolator keeps the rotation at a steady speed.
                rotateAnimation.interpolator = LinearInterpolator()
                rays.animation = rotateAnimation
            } catch (error: OutOfMemoryError) {
                Analytics.logEvent("OUT_OF_MEMORY_ERROR")
            }
        } ?: finish()
    }
}
