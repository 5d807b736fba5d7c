/*
 * Shows the daily-play completion dialog: onCreate reads the timed flag and the DailyPlayBadge,
 * sets the layout, then hands the badge to createView. createView fills the streak text and a
 * reward line that createRewardDesc builds with an inline unit icon. It also sets up a
 * DailyPlayProgressRing whose fill animator redraws the ring and its centre number or time on each
 * frame. The ring is first shown at zero, and its animator starts DELAY ms later.
 */
package com.brinetia.brinetia.dailyplay

import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.dialogs.FullscreenDialogActivity
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.main.dialogs.FeedbackStarDialog
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.TimeStrings
import com.brinetia.brinetia.userbadges.DailyPlayBadge
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.ScreenUtils
import java.util.regex.Matcher
import java.util.regex.Pattern

class DailyPlayCompleteActivity : FullscreenDialogActivity() {

    /**
     * Chooses whether the ring counts up a play time or the streak. It is set in onCreate before
     * createView, because the frame listener and the first zero text both read it; the feature
     * parameter defaults to true.
     */
    private var dailyPlayTimed = false

    /**
     * Fills the ::1 tokens in order. For the weekly strings (showUnits false), the first token
     * takes daysNextReward, the next becomes a one-character "x" that the unit icon covers, and
     * the one after takes units. The find() results are not checked, so the weekly strings need
     * three tokens and daily_play_dialog_reward needs two, or appendReplacement throws
     * IllegalStateException.
     */
    private fun createRewardDesc(daysNextReward: Int, units: Int, showUnits: Boolean): SpannableStringBuilder {
        val formatString: String = if (!showUnits) {
            if (daysNextReward == 1) {
                resources.getString(R.string.daily_play_dialog_reward_weekly_one_day)
            } else {
                resources.getString(R.string.daily_play_dialog_reward_weekly)
            }
        } else {
            resources.getString(R.string.daily_play_dialog_reward)
        }

        val desc = SpannableStringBuilder()
        val buffer = StringBuffer()
        val pattern: Pattern = Pattern.compile("(::1)")
        val matcher1: Matcher = pattern.matcher(formatString)
        if (!showUnits) {
            matcher1.find()
            buffer.setLength(0)
            matcher1.appendReplacement(buffer, daysNextReward.toString())
            desc.append(buffer)
        }
        matcher1.find()
        buffer.setLength(0)
        matcher1.appendReplacement(buffer, "x")
        desc.append(buffer)
        val unitIcon: Drawable? = createDrawable(R.drawable.icon_units)
        if (unitIcon != null) {
            unitIcon.setBounds(0, 0, unitIcon.intrinsicWidth, unitIcon.intrinsicHeight)
            val span = ImageSpan(unitIcon, ImageSpan.ALIGN_BASELINE)
            // The span covers only the "x" that was just appended, which is the last character of
            // desc, so the icon sits where that token was.
            desc.setSpan(span, desc.length - 1, desc.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The unit count and the trailing text are appended only when the icon loads;
            // otherwise desc ends at the "x".
            matcher1.find()
            buffer.setLength(0)
            matcher1.appendReplacement(buffer, units.toString())
            desc.append(buffer)
            buffer.setLength(0)
            matcher1.appendTail(buffer)
            desc.append(buffer)
        }
        return desc
    }

    private fun createView(dailyPlayBadge: DailyPlayBadge) {
        findViewById<TextView>(R.id.daily_play_dialog_streak).text = StringHelper.insertString(resources.getString(R.string.daily_play_dialog_streak),dailyPlayBadge.currentStreak.toString())
        val dailyPlayReward = findViewById<TextView>(R.id.daily_play_dialog_reward)
        if (dailyPlayBadge.currentStreak == 7) {
            FeedbackStarDialog.setShowDialogFlag("streak")
        }
        // getReward takes a zero-based day index, so today's index is currentStreak - 1, clamped
        // to 0 for a zero streak. In the weekly economy, a zero reward today means the text counts
        // down to the next multiple of seven.
        val reward = if (dailyPlayBadge.economyType == "weekly") {
            if (dailyPlayBadge.getReward(Math.max(dailyPlayBadge.currentStreak - 1, 0)) == 0) {
                // Days until the next multiple of seven. Streak 3 gives 0*7+7-3 = 4, and streak 10
                // gives 7+7-10 = 4; an exact multiple such as 7 gives a full 7.
                val daysNextReward = dailyPlayBadge.currentStreak / 7 * 7 + 7 - dailyPlayBadge.currentStreak
                // Index of that next seventh day: streak 3 gives (0+1)*7-1 = 6, which is day 7,
                // and streak 10 gives 13, which is day 14.
                val nextRewardUnits = dailyPlayBadge.getReward(Math.max((dailyPlayBadge.currentStreak / 7 + 1) * 7 - 1, 0))
                createRewardDesc(daysNextReward, nextRewardUnits, false)
            } else {
                createRewardDesc(0, dailyPlayBadge.getReward(Math.max(dailyPlayBadge.currentStreak - 1, 0)), true)
            }
        } else {
            createRewardDesc(0, dailyPlayBadge.getReward(Math.max(dailyPlayBadge.currentStreak - 1, 0)), true)
        }
        dailyPlayReward.text = reward

        //draw animated progress ring
        val progressBar = findViewById<ImageView>(R.id.daily_play_dialog_progress)
        val progressRing = DailyPlayProgressRing(this, R.attr.dailyPlayMainProgress, ScreenUtils.getPixels(this, RADIUS).toFloat(), ScreenUtils.getPixels(this, STROKE_WIDTH).toFloat(), R.attr.dailyPlayInactive)
                .decelerateProgress(TIME_TAKEN).removeBackground(true).setStartAngle(START_ANGLE, TOTAL_ANGLE) as DailyPlayProgressRing

        // Each frame sets the partial fill and scales the centre text by the animated value, so
        // streak 5 at 0.5 shows (5*0.5).toInt() = 2. In timed mode, goalTimePlayed is scaled the
        // same way.
        progressRing.progressFill.addUpdateListener { animation ->
            val animValue: Float = animation.animatedValue as Float
            progressBar.invalidateDrawable(progressRing.setIncrementalPercentage(animValue))
            progressRing.drawText(if(dailyPlayTimed) TimeStrings.timeInMinutesSeconds((dailyPlayBadge.goalTimePlayed * animValue).toLong()) else (dailyPlayBadge.currentStreak * animValue).toInt().toString(), getAttrColor(R.attr.dailyPlayActiveNumbers), ScreenUtils.getPixels(this, STREAK_COUNT_FONT_SIZE), 255, this)
        }

        // draw numbers while delayed
        progressRing.setFinalPercentage(1f)
        progressRing.setIncrementalPercentage(0f)
        progressRing.drawText(if (dailyPlayTimed) TimeStrings.timeInMinutesSeconds(0) else "0", getAttrColor(R.attr.dailyPlayActiveNumbers), ScreenUtils.getPixels(this, STREAK_COUNT_FONT_SIZE), 255, this)
        progressBar.setImageDrawable(progressRing)
        // Handler() binds to the looper of the thread running onCreate, so the fill animator
        // starts on that thread after DELAY.
        Handler().postDelayed({ progressRing.progressFill.start() }, DELAY)

        findViewById<LottieAnimationView>(R.id.daily_play_fire)?.enableMergePathsForKitKatAndAbove(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.fullScreen(this, R.attr.colorBackgroundDialogActivity)
        dailyPlayTimed = FeatureManager.getFeature("daily_play").getBooleanParam("timed", true)
        // A missing extra, or one that is not a DailyPlayBadge, finishes the activity and returns
        // before setContentView, so createView never runs without a badge.
        val dp: DailyPlayBadge = intent.getSerializableExtra(DAILY_PLAY_BADGE) as? DailyPlayBadge ?: run {
            finish()
            return
        }
        setContentView(R.layout.dialog_daily_play)
        createView(dp)
    }

    // The acknowledge button only closes the dialog.
    override fun setUpButton() {
        findViewById<View?>(R.id.button)?.setOnClickListener { finish() }
    }

    companion object {
        const val DAILY_PLAY_BADGE = "dailyPlayBadge"
        /**
         * Milliseconds between showing the ring at zero and starting its fill.
         */
        const val DELAY = 1000L

        //animation specific
        const val TIME_TAKEN = 1500
        /**
         * RADIUS, STROKE_WIDTH and STREAK_COUNT_FONT_SIZE pass through ScreenUtils.getPixels
         * before use.
         */
        const val START_ANGLE = 45f
        const val TOTAL_ANGLE = 346f
        const val RADIUS = 80
        const val STROKE_WIDTH = 18
        const val STREAK_COUNT_FONT_SIZE = 44
    }
}
