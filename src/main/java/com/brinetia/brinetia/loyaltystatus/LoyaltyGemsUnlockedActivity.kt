/*
 * Full-screen celebration shown when loyalty gems unlock for a game. onCreate reads a BadgeBundle
 * from the intent and looks up the game. If either the bundle or the game is missing, it finishes
 * at once. Otherwise it fills the title, message and images and starts a slowly rotating rays
 * image. The confirm button logs a positive event and redirects for the stored pid. Back and the X
 * button both log an "ignore" event and return to MainActivity.
 */
package com.brinetia.brinetia.loyaltystatus

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.badges.BadgeBundle
import com.brinetia.brinetia.badges.dialogs.BadgeRedirectActivity
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.RoundCornerShrinkable

class LoyaltyGemsUnlockedActivity : BadgeRedirectActivity() {

    companion object {
        /**
         * Intent extra key under which the BadgeBundle is passed in.
         */
        const val BADGE_BUNDLE = "badge_bundle"
    }

    /**
     * Set in onCreate only after the bundle and game checks pass, and used by both analytics
     * events.
     */
    var pid = ""

    /**
     * The confirm button logs the positive event with the pid, then calls redirect with this activity.
     */
    override fun setUpButton() {
        findViewById<View>(R.id.loyalty_gems_unlocked_button).setOnClickListener {
            val b = Bundle()
            b.putString("PID", pid)
            Analytics.logEvent("LOYALTY_GEMS_UNLOCK_POSITIVE", b)
            redirect(this, pid)
        }
    }

    override fun onBackPressed() {
        val b = Bundle()
        b.putString("PID", pid)
        Analytics.logEvent("LOYALTY_GEMS_UNLOCK_IGNORE", b)
        // Opens MainActivity on page 0 in a new task, then finishes this screen.
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra("page_extra", 0)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ScreenUtils.setStatusBarColor(this, R.attr.badgeAccent)
        setContentView(R.layout.activity_loyalty_gems_unlocked)

        // A missing or wrongly typed extra yields null through the safe cast, and the screen
        // closes.
        val bundle: BadgeBundle? = intent.getSerializableExtra(BADGE_BUNDLE) as? BadgeBundle
        if (bundle == null) {
            finish()
            return
        }

        // The pid must also resolve to a known game, because the title, message and image all come
        // from it.
        val game = GameManager.getInstance().getGame(bundle.pid)
        if (game == null) {
            finish()
            return
        }

        pid = bundle.pid

        // The game title is inserted into both the title and the message strings.
        findViewById<TextView>(R.id.loyalty_gems_unlocked_title)?.text =
            StringHelper.insertString(getString(R.string.loyalty_gems_unlock_title), game.title)

        findViewById<TextView>(R.id.loyalty_gems_unlocked_message)?.text =
            StringHelper.insertString(getString(R.string.loyalty_gems_unlock_message), game.title)

        findViewById<RoundCornerShrinkable>(R.id.loyalty_gems_unlocked_border)?.background =
            createDrawable(this, R.drawable.rounded_white_button)

        findViewById<RoundCornerShrinkable>(R.id.loyalty_gems_unlocked_game_image)?.let {
            ImageLoader.loadRecyclerImage(it.context, it, game.imgURL)
        }

        findViewById<ImageView>(R.id.loyalty_gems_unlocked_badge)
            .setImageDrawable(createDrawable(this, R.drawable.loyalty_gems_unlock_badge))

        findViewById<ImageView>(R.id.loyalty_gems_unlocked_gem)
            .setImageDrawable(createDrawable(this, R.drawable.loyalty_gems_unlock_gem))

        // The rays are optional decoration. If an OutOfMemoryError is caught, the event is logged
        // and the screen carries on without them.
        findViewById<ImageView>(R.id.loyalty_gems_unlocked_rays).let { rays ->
            //loading the rays image may run out of memory
            try {
                rays.setImageResource(
                    R.drawable.rays_grey
                )

                val rotation: Animation =
                    AnimationUtils.loadAnimation(this, R.anim.rotate_slow)
                // A linear interpolator keeps the rotation at constant speed, so the loop does not
                // ease in and out on each turn.
                rotation.interpolator = LinearInterpolator()
                rays.animation = rotation
            } catch (error: OutOfMemoryError) {
                Analytics.logEvent("OUT_OF_MEMORY_ERROR")
            }
        }

        // The X button goes through onBackPressed, so it logs the same ignore event and navigates
        // the same way.
        findViewById<View>(R.id.loyalty_gems_unlocked_x_button).setOnClickListener { onBackPressed() }
    }
}
