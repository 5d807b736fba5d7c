/*
 * Shows a full-screen level-up screen for the user's current loyalty status. onCreate requests the
 * status and closes the activity if the result is null or the request fails. Otherwise
 * setUpActivity fills in the level, expiry date, tier hex icon, rotating rays and up to three
 * benefits. The loaded status is kept in a field so the close handler and the positive-button
 * handler can attach it to their analytics events, and both handlers finish the activity.
 */
package com.brinetia.brinetia.loyaltystatus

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
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.ScreenUtils

class LoyaltyStatusLevelUpActivity : FullscreenDialogActivity() {

    /**
     * Null until the status request succeeds. While it is null, the analytics handlers send an
     * empty Bundle instead.
     */
    private var loyaltyStatus: LoyaltyStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.setStatusBarColor(this, R.attr.colorBackgroundDarkDialogActivity)
        setContentView(R.layout.activity_loyalty_status_level_up)
        // The layout is set before this request, so its views already exist when the callback
        // fills them.
        LoyaltyStatusManager.getLoyaltyStatus(this, {
            if (it!= null) {
                loyaltyStatus = it
                setUpActivity(it)
            } else finish()
        }, { _, _, _ -> finish() })
    }

    private fun setUpActivity(loyaltyStatus: LoyaltyStatus) {
        val statusLevel = findViewById<TextView>(R.id.loyalty_status_level_up_status)
        statusLevel.text = StringHelper.insertString(getString(R.string.loyalty_status_activity_status_level), loyaltyStatus.getCurrentStatusLocalized(this))

        val expiry = findViewById<TextView>(R.id.loyalty_status_level_up_expiry)
        expiry.text = StringHelper.insertString(getString(R.string.loyalty_status_activity_status_history_through), loyaltyStatus.getEndOfLoyaltyStatus())

        val hex = findViewById<ImageView>(R.id.loyalty_status_level_up_hex)
        // Any status other than silver, gold or platinum, including null, gets the bronze icon.
        val hexIcon = when(loyaltyStatus.currentStatus){
            "silver" -> R.attr.icon_loyalty_silver_large_hex
            "gold" -> R.attr.icon_loyalty_gold_large_hex
            "platinum" -> R.attr.icon_loyalty_platinum_large_hex
            else -> R.attr.icon_loyalty_bronze_large_hex
        }

        hex.setImageDrawable(createDrawable(hexIcon))

        val rays = findViewById<ImageView>(R.id.loyalty_status_level_up_rays)
        // If loading or animating the rays image runs out of memory, the event is logged and setup
        // continues without the rays, so the benefits and close button are still set up.
        try {
            rays.setImageResource(R.drawable.rays_grey)
            val rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_slow)
            rotateAnimation.interpolator = LinearInterpolator()
            rays.animation = rotateAnimation
        } catch (e: OutOfMemoryError) {
            Analytics.logEvent("OUT_OF_MEMORY_ERROR")
        }

        // Index 2 falls to the else branch and uses the third slot. With fewer than three
        // benefits, the unused slots keep whatever the layout defines.
        val benefits = loyaltyStatus.getBenefitsForCurrentStatus()
        // The layout has three fixed benefit slots, so at most the first three benefits are shown.
        benefits.take(3).forEachIndexed { idx, benefit ->
            val benefitView = when (idx) {
                0 -> findViewById<View>(R.id.loyalty_status_level_up_benefit_1)
                1 -> findViewById<View>(R.id.loyalty_status_level_up_benefit_2)
                else -> findViewById<View>(R.id.loyalty_status_level_up_benefit_3)
            }
            benefitView.findViewById<TextView>(R.id.loyalty_benefit_small_emoji).text = benefit.emoji
            benefitView.findViewById<TextView>(R.id.loyalty_benefit_small_title).text = benefit.getProcessedTitle(this)
        }

        //In case the user wants to exit quickly
        findViewById<View>(R.id.loyalty_status_level_up_x_button).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Both the X button and the system back action come here, so every dismissal logs the ignore
     * event once before finishing.
     */
    override fun onBackPressed() {
        Analytics.logEvent("LOYALTY_STATUS_LEVEL_UP_IGNORE", this.loyaltyStatus?.createBundle()?:Bundle())
        finish()
    }

    override fun setUpButton() {
        // Opens the benefits page in the main activity
        findViewById<View>(R.id.loyalty_status_level_up_button).setOnClickListener {
            Analytics.logEvent("LOYALTY_STATUS_LEVEL_UP_POSITIVE", this.loyaltyStatus?.createBundle()?:Bundle())
            // The extra is set to true and the intent carries FLAG_ACTIVITY_NEW_TASK. This
            // activity then finishes, so it does not stay behind MainActivity.
            startActivity(Intent(this, MainActivity::class.java).putExtra("to_benefits_page", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

            finish()
        }
    }
}
