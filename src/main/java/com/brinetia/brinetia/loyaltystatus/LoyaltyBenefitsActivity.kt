/*
 * Shows a loyalty tier's benefits under a header that is redrawn whenever the pager switches tier.
 * onCreate reads the gem totals and the starting level from the launching intent and draws the
 * header once. It then wires the pager so that its page-selected callback calls renderHeader with
 * the new level, and finally moves the pager to the starting tier. The gem fields are set once and
 * read by every later header render. statusLevel stays the starting level, so the dismiss event
 * reports the level the screen opened with, not the page being viewed.
 */
package com.brinetia.brinetia.loyaltystatus

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.ScreenUtils

class LoyaltyBenefitsActivity : BrinetiaActivity() {

    private var totalGemsEarned: Int = 0
    private var statusLevel: String = "bronze"
    private var gemsUntilSilver: Int = 0
    private var gemsUntilGold: Int = 0
    private var gemsUntilPlatinum: Int = 0
    private var mViewPager: LoyaltyBenefitsViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarDark)
        setContentView(R.layout.activity_loyalty_benefits)

        totalGemsEarned = intent.getIntExtra(TOTAL_GEMS_EARNED, 0)
        // A missing extra becomes an empty string. That selects the bronze page below, but it does
        // not equal "bronze" in renderHeader's literal checks.
        statusLevel = intent.getStringExtra(STATUS_LEVEL) ?: ""
        gemsUntilSilver = intent.getIntExtra(GEMS_FOR_SILVER, 0)
        gemsUntilGold = intent.getIntExtra(GEMS_FOR_GOLD, 0)
        gemsUntilPlatinum = intent.getIntExtra(GEMS_FOR_PLATINUM, 0)

        // The header is drawn before the pager exists because the page-selected callback fires
        // only when the page changes, and a bronze start stays on page 0.
        renderHeader(statusLevel)

        mViewPager = findViewById<LoyaltyBenefitsViewPager>(R.id.loyalty_benefits_viewpager)
        mViewPager?.setupViewPager(this, supportFragmentManager) { level ->
            renderHeader(level)
        }

        findViewById<View>(R.id.x_button).setOnClickListener {
            Analytics.logEvent("LOYALTY_BENEFITS_DISMISS", Bundle().apply {
                putInt(TOTAL_GEMS_EARNED, totalGemsEarned)
                putString(STATUS_LEVEL, statusLevel)
            })
            finish()
            overridePendingTransition(R.anim.nothing, R.anim.fadeout)
        }

        // This runs after the listener is attached, so moving to a non-zero page triggers
        // renderHeader again for that level.
        mViewPager?.currentItem = when (statusLevel) {
            "silver" -> LoyaltyBenefitsViewPager.SILVER_POSITION
            "gold" -> LoyaltyBenefitsViewPager.GOLD_POSITION
            "platinum" -> LoyaltyBenefitsViewPager.PLATINUM_POSITION
            else -> LoyaltyBenefitsViewPager.BRONZE_POSITION
        }
    }

    private fun renderHeader(statusLevelNew: String) {
        findViewById<TextView>(R.id.loyalty_benefits_tier).text = StringHelper.insertString(
            getString(R.string.loyalty_status_activity_status_level),
            LoyaltyStatus.parseStatusLevel(this, statusLevelNew)
        )

        // The goal is the gem total for the shown tier; bronze and unknown levels have none and
        // get 0.
        val progressGoal = when (statusLevelNew) {
            "silver" -> gemsUntilSilver
            "gold" -> gemsUntilGold
            "platinum" -> gemsUntilPlatinum
            else -> 0
        }

        val progressBar = findViewById<ProgressBar>(R.id.loyalty_benefits_progress_bar)
        // Max and target are both scaled by 10000, which keeps the ratio: a goal of 500 with 250
        // earned gives a max of 5,000,000 and a target of 2,500,000, a half-full bar. maxOf keeps
        // the max at 1 when the goal is 0.
        progressBar.max = maxOf(progressGoal * 10000, 1)
        // Resetting to 0 makes each tier switch animate from empty. For bronze the max is 1, and
        // the bar clamps the 10,000 target to full.
        progressBar.progress = 0
        // Bronze has no goal, so its bar is shown full
        val progressAnimation = ObjectAnimator.ofInt(
            progressBar,
            "progress",
            (if (statusLevelNew == "bronze") progressBar.max else totalGemsEarned) * 10000
        )
        progressAnimation.duration = 800
        progressAnimation.interpolator = DecelerateInterpolator()
        progressAnimation.start()

        findViewById<TextView>(R.id.current_gems).text = totalGemsEarned.toString()
        val goalView = findViewById<TextView>(R.id.goal_gems)
        // Bronze hides the goal text; other tiers show the goal inserted after the slash as " N".
        if (statusLevelNew == "bronze") {
            goalView.visibility = View.GONE
        } else {
            goalView.visibility = View.VISIBLE
            goalView.text = StringHelper.insertString(
                getString(R.string.slash_number),
                " $progressGoal"
            )
        }

        // The level picks an attribute resource that is passed to createDrawable; unknown levels
        // fall back to bronze, as the goal does.
        val imageResource = when (statusLevelNew) {
            "silver" -> R.attr.icon_loyalty_silver_large_hex
            "gold" -> R.attr.icon_loyalty_gold_large_hex
            "platinum" -> R.attr.icon_loyalty_platinum_hex
            else -> R.attr.icon_loyalty_bronze_large_hex
        }
        findViewById<ImageView>(R.id.loyalty_benefits_image).setImageDrawable(
            createDrawable(
                imageResource
            )
        )
    }

    /**
     * Uses the same fade-out as the close button, so both exit paths look alike.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing, R.anim.fadeout)
    }

    /**
     * Intent extra keys shared by the launcher and the dismiss analytics bundle. The GEMS_FOR_*
     * values are read as each tier's goal total, shown after the slash and used as the bar's max.
     */
    companion object {
        const val TOTAL_GEMS_EARNED = "total_gems_earned"
        const val STATUS_LEVEL = "status_level"
        const val GEMS_FOR_SILVER = "gems_until_silver"
        const val GEMS_FOR_GOLD = "gems_until_gold"
        const val GEMS_FOR_PLATINUM = "gems_until_platinum"
    }
}
