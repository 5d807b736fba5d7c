/*
 * Shows a dropdown summarising the user's daily play streak. When onCreate runs it hides the
 * dropdown, shows a loader and asks UserBadgeManager for the daily play badge, passing a success
 * and a failure callback. On success it logs the streak to Analytics, draws an animated main
 * progress ring, a week of small day rings, the reward and the description, and only then reveals
 * the dropdown. On failure it builds an error dialog and cancels the loader, so the dropdown stays
 * hidden. The dailyPlayTimed flag is set in loadDailyPlay before the request and is read later by
 * displayProgress and setUpDescription.
 */
package com.brinetia.brinetia.dailyplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.badges.Badge
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.userbadges.DailyPlayBadge
import com.brinetia.brinetia.userbadges.UserBadgeManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.LoaderView
import kotlin.math.max

/**
 * This class gets information about the daily play and updates the UI accordingly.
 */
class DailyPlayView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs),
    MainView {

    /**
     * Start and total angle pairs go to setStartAngle for the main ring and the small rings. The
     * length and width values are converted with ScreenUtils.getPixels before use, and TIME_TAKEN
     * is the duration handed to decelerateProgress.
     */
    companion object {
        const val START_ANGLE: Float = 60f
        const val TOTAL_ANGLE: Float = 324f
        const val SMALL_START_ANGLE: Float = 57f
        const val SMALL_TOTAL_ANGLE: Float = 332f

        const val SCALING: Double = 1.15

        const val PROGRESS_WIDTH: Int = 11
        const val PROGRESS_MINI_WIDTH: Int = 4

        const val PROGRESS_LENGTH: Int = 60
        const val PROGRESS_MINI_LENGTH: Int = 15

        const val TIME_TAKEN: Int = 1500

        const val DAILY_PLAY_DROPDOWN_EXTRA: String = "daily_play_dropdown"
    }

    /**
     * Assigned in loadDailyPlay just before the request, so the same lambdas are the ones handed
     * to UserBadgeManager.
     */
    private lateinit var onSuccess: (DailyPlayBadge?) -> Unit
    private lateinit var onFailure: (String, String, Int) -> Unit

    /**
     * Stays false until loadDailyPlay reads the feature flag. When true, the rings show played
     * time and partial fill. When false, they show the streak count and the fill is all or
     * nothing.
     */
    private var dailyPlayTimed: Boolean = false

    /**
     * Renders one badge into the ring, the reward, the description and the calendar row. It needs
     * views found by id, and its output depends on dailyPlayTimed having been read first.
     */
    private fun displayProgress(badge: DailyPlayBadge) {
        val mainProgress = findViewById<ImageView>(R.id.daily_play_progress_main)

        val progressSize = ScreenUtils.getPixels(context, PROGRESS_LENGTH).toFloat()
        val progressWidth = ScreenUtils.getPixels(context, PROGRESS_WIDTH).toFloat()
        // The builder chain's result is cast back to DailyPlayProgressRing so that the fire and
        // text steps below can be chained on it.
        var progressDrawable: DailyPlayProgressRing =
            DailyPlayProgressRing(
                context,
                R.attr.dailyPlayMainProgress,
                progressSize,
                progressWidth,
                R.attr.dailyPlayInactive
            )
                .decelerateProgress(TIME_TAKEN)
                .removeBackground(true)
                .setStartAngle(START_ANGLE, TOTAL_ANGLE) as DailyPlayProgressRing
        progressDrawable =
            progressDrawable.drawFire(SCALING) as DailyPlayProgressRing

        // Timed mode puts the played-time text in the centre at size 32. Otherwise it shows the
        // streak number at size 40.
        val number = if (dailyPlayTimed) {
            progressDrawable.drawText(
                badge.timePlayedText, context.getAttrColor(
                    R.attr.dailyPlayActiveNumbers
                ), ScreenUtils.getPixels(
                    context, 32
                ), 255, context
            ) as DailyPlayProgressRing
        } else {
            progressDrawable.drawText(
                badge.currentStreak.toString(), context.getAttrColor(
                    R.attr.dailyPlayActiveNumbers
                ), ScreenUtils.getPixels(
                    context, 40
                ), 255, context
            ) as DailyPlayProgressRing
        }
        progressDrawable = number
        mainProgress.setImageDrawable(progressDrawable)

        // The listener is added before start() so every animator frame feeds its value to
        // setIncrementalPercentage and redraws the ImageView with the drawable that comes back.
        progressDrawable.progressFill.addUpdateListener { updatedAnimation ->
            mainProgress.invalidateDrawable(
                progressDrawable.setIncrementalPercentage(updatedAnimation.animatedValue as Float)
            )
        }

        // Sets the target fill. Timed mode uses percentageComplete; otherwise the ring fills
        // completely when badgeState is 1 and stays empty in every other state.
        progressDrawable.setFinalPercentage((if (dailyPlayTimed) badge.percentageComplete else if (badge.badgeState == 1) 1f else 0f))
        progressDrawable.progressFill.start()

        val rewardDisplay = findViewById<TextView>(R.id.current_reward)
        val descriptionView = findViewById<TextView>(R.id.daily_play_description)
        val fire = findViewById<View>(R.id.daily_play_flame_complete)

        if (badge.isComplete) {
            val completionText = StringHelper.insertString(
                context.getString(R.string.daily_play_description_complete),
                badge.currentStreak.toString()
            )
            descriptionView.text = completionText
            fire.visibility = View.VISIBLE
            // Looks up the reward for the day just finished. For example, a streak of 5 checks
            // index 4, and a streak of 0 is clamped to index 0.
            if (badge.getReward(
                    max(
                        badge.currentStreak - 1,
                        0
                    )
                ) != 0
            ) {
                val bonusDescriptionView =
                    findViewById<TextView>(R.id.current_bonus_description)
                bonusDescriptionView.text = resources.getString(R.string.daily_play_reward_complete)
            }
        } else {
            setUpDescription(badge, descriptionView)
        }

        // For the daily economy the shown reward is for today's index, or for the day just earned
        // once it is complete. Otherwise the reward is the one at the last index of the current
        // week.
        val rewardDay = if (badge.economyType == "daily") {
            if (badge.isComplete) {
                badge.currentStreak - 1
            } else {
                badge.currentStreak
            }
        } else {
            // This condition is the exact opposite of the one at the complete branch, so for a
            // weekly economy only one of the two bonus texts is written.
            if ((badge.getReward(
                    max(
                        badge.currentStreak - 1,
                        0
                    )
                )) == 0 || !badge.isComplete
            ) {
                val bonusDescriptionView =
                    findViewById<TextView>(R.id.current_bonus_description)
                bonusDescriptionView.text = resources.getString(R.string.daily_play_reward_weekly)
            }
            // Computes the week's last index. A streak of 3 gives (10/7)*7-1 = 6, and a streak of
            // 7 gives 13. A completed streak of 7 drops back to 6, so a week that was just
            // finished stays the target.
            var target = (((badge.currentStreak + 7) / 7) * 7) - 1
            if (badge.currentStreak / 7 > 0 && badge.currentStreak % 7 == 0 && badge.isComplete) {
                target -= 7
            }
            target
        }
        val reward: Int = (badge.getReward(rewardDay))
        rewardDisplay.text = reward.toString()


        val progressList = findViewById<DailyPlayProgress>(R.id.daily_play_calendar)

        // Each child is one day of a seven-day block. A streak of 9 gives block 1, so the days run
        // from 7 to 13. A completed streak of 14 gives block 2, which becomes 1, so the finished
        // week stays on screen.
        for (i in 0 until progressList.childCount) {
            val currentDay = progressList.getChildAt(i)

            var target = badge.currentStreak / 7
            if (badge.currentStreak % 7 == 0 && target > 0 && badge.isComplete) {
                target--
            }

            val day = (target * 7) + i
            val rewardAmount = badge.getReward(day)
            // Only days from the current streak onward get a mini ring. Earlier days keep whatever
            // their layout defines.
            if (badge.currentStreak <= day) {
                val status = currentDay.findViewById<ImageView>(R.id.daily_play_status)
                val layout = status.layoutParams
                layout.height = ScreenUtils.getPixels(context, 40)
                layout.width = ScreenUtils.getPixels(context, 45)
                status.layoutParams = layout
                status.setPadding(
                    ScreenUtils.getPixels(context, 4),
                    ScreenUtils.getPixels(context, 4),
                    0,
                    0
                )
                val miniSize = ScreenUtils.getPixels(context, PROGRESS_MINI_LENGTH).toFloat()
                val miniWidth = ScreenUtils.getPixels(context, PROGRESS_MINI_WIDTH).toFloat()
                var miniDrawable: DailyPlayProgressRing =
                    DailyPlayProgressRing(
                        context,
                        R.attr.dailyPlayMainProgress,
                        miniSize,
                        miniWidth,
                        R.attr.dailyPlayInactive
                    )
                        .decelerateProgress(TIME_TAKEN)
                        .setBackgroundColor(context.getAttrColor(R.attr.colorDropdown))
                        .setStartAngle(
                            SMALL_START_ANGLE, SMALL_TOTAL_ANGLE
                        ) as DailyPlayProgressRing

                // The highlight flag is true only for today's incomplete day. The last argument
                // tells drawUnits whether the economy is daily.
                miniDrawable = miniDrawable.drawUnits(
                    context.getAttrColor(
                        R.attr.dailyPlayActiveNumbers
                    ), ScreenUtils.getPixels(
                        context, 8
                    ), rewardAmount,
                    (badge.currentStreak == day && !badge.isComplete),
                    badge.economyType == "daily"
                ) as DailyPlayProgressRing
                // Labels are 1-based, so day index 7 is drawn as "8". Today's incomplete day uses
                // the highlight colour and the other days use the inactive colour.
                miniDrawable = miniDrawable.drawText(
                    (day + 1).toString(), context.getAttrColor(
                        if ((badge.currentStreak == day && !badge.isComplete)) R.attr.dailyPlayHighlightNumbers else R.attr.dailyPlayInactive,
                    ), ScreenUtils.getPixels(
                        context, 12
                    ), 255, context
                ) as DailyPlayProgressRing

                status.setImageDrawable(miniDrawable)

                miniDrawable.progressFill.addUpdateListener { updatedAnimation ->
                    status.invalidateDrawable(
                        miniDrawable.setIncrementalPercentage(updatedAnimation.animatedValue as Float)
                    )
                }

                // Only today's incomplete day in timed mode animates to partial progress; every
                // other upcoming day stays at 0.
                miniDrawable.setFinalPercentage(
                    if (dailyPlayTimed && (badge.currentStreak == day && !badge.isComplete)) badge.percentageComplete else 0f
                )
                miniDrawable.progressFill.start()
            }

            // On the first and last children the strikethrough is anchored to the calendar
            // guideline. Its width is set to 0 so the constraints size it. Children without a
            // strikethrough are skipped.
            if (i == 0) {
                val strike = currentDay.findViewById<View>(R.id.daily_play_strikethrough)
                if (strike != null) {
                    val striker = strike.layoutParams as LayoutParams
                    val guideStartLeft = currentDay.findViewById<Guideline>(R.id.calendar_guide)
                    striker.startToStart = guideStartLeft.id
                    striker.width = 0
                    strike.layoutParams = striker
                }
            } else if (i == (progressList.childCount - 1)) {
                val strike = currentDay.findViewById<View>(R.id.daily_play_strikethrough)
                if (strike != null) {
                    val striker = strike.layoutParams as LayoutParams
                    val guideEndLeft = currentDay.findViewById<Guideline>(R.id.calendar_guide)
                    striker.endToEnd = guideEndLeft.id
                    striker.width = 0
                    strike.layoutParams = striker
                }
            }
        }
    }

    /**
     * Reads the timed flag with a default of true, then sets up the loading state and callbacks
     * and starts the request. Both views are looked up as nullable, so a layout missing either one
     * still loads.
     */
    private fun loadDailyPlay() {
        dailyPlayTimed = FeatureManager.getFeature("daily_play")
            .getBooleanParam("timed", true)
        val dailyPlayLoader = findViewById<LoaderView?>(R.id.daily_play_loader)
        val dailyPlayLayout = findViewById<ConstraintLayout?>(R.id.daily_play_drop_down)
        dailyPlayLayout?.visibility = View.GONE
        dailyPlayLoader?.show()
        // A null result or one that is not a DailyPlayBadge only cancels the loader, and the
        // dropdown stays GONE.
        onSuccess = { result: Badge? ->
            val badge = result as? DailyPlayBadge
            if (badge == null) {
                dailyPlayLoader?.cancel()
            }
            badge?.let { usableBadge ->
                val bundle = Bundle()
                bundle.putInt("CURRENT_STREAK", usableBadge.currentStreak)
                bundle.putInt("MAX_STREAK", usableBadge.maxStreak)
                bundle.putFloat("CURRENT_PROGRESS", usableBadge.percentageComplete)
                Analytics.logEvent("DAILY_PLAY_DROP_DOWN_SUCCESS", bundle)
                // The views are drawn before the layout is made visible, so the dropdown appears
                // with its content already set.
                displayProgress(usableBadge)
                dailyPlayLoader?.cancel()
                dailyPlayLayout?.visibility = View.VISIBLE
            }
        }
        // A failure leaves the dropdown GONE and only cancels the loader after handing the error
        // to BrinetiaErrorDialog.
        onFailure = { errDomain: String, errMessage: String, code: Int ->
            BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errDomain, errMessage, code)
            dailyPlayLoader?.cancel()
        }
        UserBadgeManager.getDailyPlay(context, onSuccess, onFailure)
    }

    private fun setUpDescription(badge: DailyPlayBadge, descriptionView: TextView) {
        // Counts the days left until the next multiple of 7. A streak of 3 gives 7+0-3 = 4, a
        // streak of 0 gives 7, and a streak of 7 gives a full 7.
        val daysUntilOrganic = ((7 + (badge.currentStreak / 7) * 7) - badge.currentStreak)
        // Timed mode fills the daily or weekly timed template with timePerDayText. In untimed mode
        // the daily text is used as is, while the weekly text gets daysUntilOrganic.
        val time = if (dailyPlayTimed) StringHelper.insertString(
            resources.getString(if (badge.economyType == "daily") R.string.daily_play_description_daily_timed else R.string.daily_play_description_weekly_timed),
            badge.timePerDayText
        ) else if (badge.economyType == "daily") resources.getString(R.string.daily_play_description_daily) else StringHelper.insertString(
            resources.getString(R.string.daily_play_description_weekly),
            daysUntilOrganic.toString()
        )
        // With noDiscoverWeekly set, tapping the description opens DailyPlayExplanationActivity,
        // and a slide transition is applied only when the context is an Activity. The details text
        // is then appended in the accent colour.
        val completeText: CharSequence = if (badge.noDiscoverWeekly) {
            descriptionView.setOnClickListener { _: View? ->
                val dailyPlayExplanation =
                    Intent(
                        context,
                        DailyPlayExplanationActivity::class.java
                    )
                context.startActivity(dailyPlayExplanation)
                (context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }
            StringHelper.insertColoredString(
                context,
                time,
                resources.getString(R.string.daily_play_description_details),
                R.attr.colorAccent,
                false
            )
        } else {
            StringHelper.insertString(time, resources.getString(R.string.empty_string))
        }


        descriptionView.text = completeText
    }

    /**
     * The MainView entry point, which starts the load and so sets dailyPlayTimed before anything
     * is drawn.
     */
    override fun onCreate() {
        this.loadDailyPlay()
    }
}
