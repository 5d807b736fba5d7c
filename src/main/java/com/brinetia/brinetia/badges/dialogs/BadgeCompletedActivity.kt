/*
 * Shows a dialog celebrating a completed badge, filling its text, reward line and image from the
 * BadgeBundle passed in the intent. It also slides the completed-count in and then raises it by
 * one. The button logs an acknowledgement and chains to the next queued completion by relaunching
 * this same activity; when none is queued it hands off to the inherited redirect. The pid read in
 * onCreate is shared with the button and back handlers, and stays empty if the extra is missing or
 * is not a BadgeBundle.
 */
package com.brinetia.brinetia.badges.dialogs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.badges.BadgeBundle
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.BadgeNotificationManager
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.ScreenUtils

class BadgeCompletedActivity : BadgeRedirectActivity() {

    companion object {
        /**
         * Intent extra key holding the BadgeBundle; onCreate reads it and the button uses it when
         * relaunching for the next badge.
         */
        const val BADGE_COMPLETED_BUNDLE = "BADGE_COMPLETED_BUNDLE"

        const val SLIDE_DURATION: Long = 1000

        const val SLIDE_DELAY: Long = 500
        /**
         * The number changes this long after the slide ends: 500 ms offset + 1000 ms slide + 500
         * ms = 2000 ms after the animation starts.
         */
        const val INCREMENT_DELAY: Long = SLIDE_DELAY
        /**
         * Converted to pixels by ScreenUtils.getPixels before use, so it is not a raw pixel count.
         */
        const val SLIDE_DISTANCE = 80F

        /**
         * Size of the units icon inlined into the reward text, also passed through
         * ScreenUtils.getPixels.
         */
        const val UNITS_ICON_WIDTH = 13.9f
        const val UNITS_ICON_HEIGHT = 15.3f
    }

    var pid: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_badge_complete)

        (intent.getSerializableExtra(BADGE_COMPLETED_BUNDLE) as? BadgeBundle)
            ?.let { badge ->
                pid = badge.pid

                // The text is built in two steps: the badge name goes into the exclamation
                // template, and that result goes into the earned template.
                val badgeExclamation = StringHelper.insertString(getString(R.string.badge_exclamation_string), badge.name)
                val completeText = StringHelper.insertString(getString(R.string.badge_complete_earned), badgeExclamation)
                findViewById<TextView>(R.id.complete_text)?.text = completeText

                val rewardText = StringHelper.insertString(getString(R.string.badge_collect_reward), badge.units.toString())
                val unitsIcon = createDrawable(R.drawable.icon_units)
                findViewById<TextView>(R.id.reward_text)?.text = StringHelper.insertDrawable(rewardText, unitsIcon,
                        ScreenUtils.getPixels(this, UNITS_ICON_WIDTH), ScreenUtils.getPixels(this, UNITS_ICON_HEIGHT))

                findViewById<ImageView>(R.id.badge_image)?.let { badgeImage ->
                    ImageHelper.displayImageFromUrl(badge.imgUrl, badgeImage)
                }

                val localUser = UserManager.localUser()
                // With no local user the count is taken as 0, so the counter shows 0 and later 1.
                val currentCount: Int = localUser?.numCompleted ?: 0

                val badgeCount: TextView? = findViewById(R.id.badge_count)
                badgeCount?.text = currentCount.toString()

                // Starts SLIDE_DISTANCE to the right and moves to its laid-out position, so it
                // slides in horizontally.
                val animation = TranslateAnimation(ScreenUtils.getPixels(this, SLIDE_DISTANCE).toFloat(), 0F, 0F, 0F)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationRepeat(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        // Once the counter has slid in, bump it to include the badge just completed
                        badgeCount?.let { count ->
                            count.postDelayed({ count.text = (currentCount + 1).toString() }, INCREMENT_DELAY)
                        }
                    }
                })
                animation.startOffset = SLIDE_DELAY
                animation.duration = SLIDE_DURATION

                // The increment runs only from onAnimationEnd, so if this layout view is absent
                // the counter never rises past currentCount.
                findViewById<View>(R.id.badge_count_layout)?.startAnimation(animation)
            }
    }

    override fun setUpButton() {
        findViewById<View>(R.id.button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val bundle = Bundle()
                bundle.putString("PID", pid)
                Analytics.logEvent("BADGE_COMPLETED_ACKNOWLEDGED", bundle)

                // A queued completion opens a fresh instance and finishes this one, so completions
                // show one after another; only an empty queue reaches redirect.
                BadgeNotificationManager.getInstance().nextBadgeCompleteNotification?.also { nextBadge ->
                    startActivity(Intent(this@BadgeCompletedActivity, BadgeCompletedActivity::class.java)
                        .putExtra(BADGE_COMPLETED_BUNDLE, nextBadge))

                    finish()
                } ?: redirect(view.context, pid)
            }
        })
    }

    /**
     * The ignored event is logged after the default back handling, with whatever pid was read,
     * possibly empty.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val bundle = Bundle()
        bundle.putString("PID", pid)
        Analytics.logEvent("BADGE_COMPLETED_IGNORED", bundle)
    }
}
