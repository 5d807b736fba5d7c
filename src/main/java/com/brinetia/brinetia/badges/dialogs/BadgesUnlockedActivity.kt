/*
 * Shows a dialog for a game whose badges were unlocked. It reads the BadgeBundle, looks up the
 * game by its pid, fills in the title and image, and spins a rays image behind them. If the extra
 * is missing or no game matches, it finishes at once. The button logs an acknowledgement and then
 * checks three things in order: a queued unlock opens a new instance, a loyalty game with the
 * feature on opens the loyalty units screen, and anything else goes through redirect. game,
 * isLoyalty and pid are set in onCreate and read by the button and back handlers.
 */
package com.brinetia.brinetia.badges.dialogs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.badges.BadgeBundle
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.gamedetails.loyaltyunits.LoyaltyUnitsUnlockedActivity
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.user.BadgeNotificationManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.views.RoundCornerShrinkable
import com.brinetia.brinetia.views.pressableviews.PressableButton

class BadgesUnlockedActivity : BadgeRedirectActivity() {

    companion object {
        const val BADGE_UNLOCKED_BUNDLE = "BADGE_UNLOCKED_BUNDLE"
    }

    /**
     * These keep their defaults of null, false and empty unless both the bundle and its game are
     * found.
     */
    var game: Game? = null
    var isLoyalty = false
    var pid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_badges_unlocked)

        (intent.getSerializableExtra(BADGE_UNLOCKED_BUNDLE) as? BadgeBundle)
            ?.let { badge ->
                GameManager.getInstance().getGame(badge.pid)
                    ?.let { theGame ->
                        game = theGame

                        isLoyalty = theGame.isLoyalty
                        pid = badge.pid

                        val gameName: TextView? = findViewById(R.id.game_name)
                        gameName?.text = theGame.title

                        val gameImage: RoundCornerShrinkable? = findViewById(R.id.game_image)
                        gameImage?.let { image ->
                            ImageLoader.loadRecyclerImage(image.context, image, theGame.imgURL, null) {
                               // The shadow is added in the image loader's completion callback.
                               image.addShadow()
                            }
                        }

                        val badgeRays: ImageView = findViewById(R.id.badge_rays)
                        // Loading the rays image or its animation can throw OutOfMemoryError; the
                        // error is logged and the dialog carries on without the spinning rays.
                        try {
                            badgeRays.setImageResource(R.drawable.rays_purple)

                            val rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_slow)
                            // A linear interpolator keeps the rotation speed constant, with no
                            // easing at the ends of each cycle.
                            rotateAnimation.interpolator = LinearInterpolator()

                            badgeRays.animation = rotateAnimation
                        } catch (e: OutOfMemoryError) {
                            Analytics.logEvent("OUT_OF_MEMORY_ERROR")
                        }

                        // The label changes to "next" when the bundle reports further badges or
                        // when the loyalty screen is eligible; otherwise the layout's own label
                        // stays.
                        if (badge.hasNext || (isLoyalty && FeatureManager.checkEnabled("loyalty_units"))) {
                            findViewById<PressableButton>(R.id.button)?.setMainString(getString(R.string.next_all_caps))
                        }
                    }
                    ?: run {
                        // No game for this pid: the dialog closes without filling any views.
                        finish()
                    }
            }
            ?: run {
                // The extra is missing or is not a BadgeBundle: the dialog closes straight away.
                finish()
            }
    }

    override fun setUpButton() {
        findViewById<View>(R.id.button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val bundle = Bundle()
                bundle.putString("PID", pid)
                Analytics.logEvent("BADGE_UNLOCKED_ACKNOWLEDGED", bundle)

                // The unlock queue takes precedence; because also returns the non-null badge, the
                // fallback block runs only when the queue is empty.
                BadgeNotificationManager.getInstance().nextBadgeUnlockNotification?.also { nextBadge ->
                    startActivity(Intent(this@BadgesUnlockedActivity, BadgesUnlockedActivity::class.java)
                        .putExtra(BADGE_UNLOCKED_BUNDLE, nextBadge))

                    finish()
                } ?: run {
                    if (isLoyalty && FeatureManager.checkEnabled("loyalty_units")) {
                        // The Game is passed under "game_extra"; game is non-null here only
                        // because onCreate found it.
                        startActivity(Intent(this@BadgesUnlockedActivity, LoyaltyUnitsUnlockedActivity::class.java)
                            .putExtra("game_extra", game))

                        finish()
                    } else {
                        redirect(view.context, pid)
                    }
                }
            }
        })
    }

    /**
     * Logs the ignored event after the default back handling, using the pid set in onCreate.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val bundle = Bundle()
        bundle.putString("PID", pid)
        Analytics.logEvent("BADGE_UNLOCKED_IGNORED", bundle)
    }
}
