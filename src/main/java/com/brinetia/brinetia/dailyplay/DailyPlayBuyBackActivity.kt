/*
 * Shows a dialog that offers to spend units to restore a broken daily-play streak. onCreate reads
 * the previous streak, the cost and the badge from the intent, then fills in the text, builds an
 * animated countdown ring and a row of calendar circles, and wires up the two buttons. The
 * positive button sends a restore request. On success it copies the new credits to the local user,
 * replaces the daily-play badge, saves the new streak and closes; on failure it shows an error
 * dialog. Success, failure and dismissal each log an analytics event carrying the previous streak
 * and the cost.
 */
package com.brinetia.brinetia.dailyplay

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.FullscreenDialogActivity
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.TimeStrings
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.userbadges.DailyPlayBadge
import com.brinetia.brinetia.userbadges.UserBadgeManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.pressableviews.PressableButton

class DailyPlayBuyBackActivity : FullscreenDialogActivity() {
    companion object {
        /**
         * Size values for the small calendar rings, passed through ScreenUtils.getPixels before
         * use: length is the radius argument and width is the stroke argument.
         */
        const val PROGRESS_MINI_WIDTH = 5
        const val PROGRESS_MINI_LENGTH = 15
        const val RADIUS = 80
        const val STROKE_WIDTH = 18
        /**
         * Start angle and sweep given to setStartAngle for the main countdown ring.
         */
        const val START_ANGLE = 45f
        const val TOTAL_ANGLE = 346f
        /**
         * Duration passed to decelerateProgress; DELAY is the wait in milliseconds before the ring
         * animation starts.
         */
        const val TIME_TAKEN = 1500
        const val DELAY: Long = 1000
        /**
         * Scale factor passed to drawFire on the main ring.
         */
        const val SCALING = 1.5


        /**
         * Used both as the intent extra key for the badge and as the JSON key for the badge in the
         * restore response.
         */
        const val DAILY_PLAY_BADGE = "dailyPlayBadge"

        /**
         * Sizes of the inline units icon, in the units ScreenUtils.getPixels takes: the button
         * pair is used in setUpButtons and the description pair in setUpDescription.
         */
        const val BUTTON_UNIT_WIDTH = 13.06f
        const val BUTTON_UNIT_HEIGHT = 15f
        const val DESCRIPTION_UNIT_WIDTH = 14
        const val DESCRIPTION_UNIT_HEIGHT = 15.4f

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.fullScreen(this, R.attr.colorBackgroundDialogActivity)
        val intent = intent
        // A missing streak or cost extra falls back to 0, so the text would show 0.
        val previousStreak = intent.getIntExtra("previous_streak", 0)
        val buyBackCost = intent.getIntExtra("buyback_cost", 0)
        // The caller must supply the badge; if the extra is missing, the non-null cast of null
        // throws.
        val dailyPlayBadge = intent.getSerializableExtra(DAILY_PLAY_BADGE) as DailyPlayBadge


        // Must run before the setUp calls, because each of them looks up views with findViewById.
        setContentView(R.layout.dialog_daily_play_buyback)

        setUpDescription(previousStreak, buyBackCost)
        setUpProgressBars(dailyPlayBadge, previousStreak)
        setUpButtons(previousStreak, buyBackCost)
    }


    private fun setUpButtons(previousStreak: Int, buyBackCost: Int) {
        val positiveButton = findViewById<PressableButton>(R.id.daily_play_buyback_positive)
        // The cost is put into the label text first, and the units icon is then inserted into the
        // result at the sizes given.
        val insertUnits = StringHelper.insertString(getString(R.string.daily_play_buyback_positive), buyBackCost.toString())
        val insertedDrawableUnits = StringHelper.insertDrawable(insertUnits, createDrawable(this@DailyPlayBuyBackActivity, R.drawable.icon_units_button), ScreenUtils.getPixels(this, BUTTON_UNIT_WIDTH), ScreenUtils.getPixels(this, BUTTON_UNIT_HEIGHT))
        positiveButton.setMainCharSequence(insertedDrawableUnits)
        positiveButton.setOnClickListener(OneTimeClickListener {
            CommunicationManager.getInstance().restoreDailyPlay(this@DailyPlayBuyBackActivity, object : BrinetiaHttpResponseHandler() {
                override fun onSuccess(response: BrinetiaServerResponse?) {
                    super.onSuccess(response)
                    val eventData = Bundle()
                    eventData.putInt("PREV_STREAK", previousStreak)
                    eventData.putInt("BUYBACK_COST", buyBackCost)
                    Analytics.logEvent("DAILY_PLAY_BUYBACK_SUCCESS", eventData)
                    // data may be null here; it is handed to the parser as it is.
                    val reponseData = response?.data
                    val dailyPlayBadgeData = JSONParser.parseJSONObject(reponseData, DAILY_PLAY_BADGE)
                    val updatedUserData = JSONParser.parseJSONObject(reponseData, "updatedUser")
                    val dailyPlayParameters = JSONParser.parseJSONObject(reponseData, "dailyPlayParams")
                    val updatedUser = User(updatedUserData)
                    // The units display is refreshed from the user object the server returned, not
                    // from the stored local user.
                    ScreenUtils.updateUnitsView(this@DailyPlayBuyBackActivity, updatedUser)
                    val localUser = UserManager.localUser()
                    // Only credits are copied onto the stored user and the rest of it is kept;
                    // with no local user, nothing is saved.
                    if (localUser != null) {
                        localUser.credits = updatedUser.credits
                        UserManager.saveLocalUser(localUser)
                    }
                    // The as? cast yields null if the parsed badge is not a DailyPlayBadge; then
                    // neither the badge manager nor the prefs are updated.
                    val newBadge = UserBadgeManager.constructUserBadge(dailyPlayBadgeData, dailyPlayParameters) as? DailyPlayBadge
                    if (newBadge != null) {
                        UserBadgeManager.updateDailyPlayBadge(newBadge)
                        // The streak is stored as a string under a key built from the updated
                        // user.
                        PrefUtils.saveToPrefs(UserBadgeManager.dailyPlayKey(updatedUser), newBadge.currentStreak.toString())
                    }
                    // finish runs only on success; after a failure the activity stays open behind
                    // the error dialog.
                    finish()
                }

                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    super.onFailure(errorDomain, errorMessage, errCode)
                    val eventData = Bundle()
                    eventData.putInt("PREV_STREAK", previousStreak)
                    eventData.putInt("BUYBACK_COST", buyBackCost)
                    Analytics.logEvent("DAILY_PLAY_BUYBACK_FAIL", eventData)
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(this@DailyPlayBuyBackActivity, errorDomain, errorMessage, errCode)
                }
            })
        })
        val negativeButton = findViewById<TextView>(R.id.daily_play_buyback_negative_text)
        // Dismissing logs its own event and closes without any request.
        negativeButton.setOnClickListener {
            val eventData = Bundle()
            eventData.putInt("PREV_STREAK", previousStreak)
            eventData.putInt("BUYBACK_COST", buyBackCost)
            Analytics.logEvent("DAILY_PLAY_BUYBACK_DISMISS", eventData)
            finish()
        }
    }

    private fun setUpDescription(previousStreak: Int, buyBackCost: Int) {
        val title = findViewById<TextView>(R.id.daily_play_buyback_broke)
        val description = findViewById<TextView>(R.id.daily_play_buyback_fix)
        // formatString is reused: first the title with the streak inserted, then the description
        // with the cost and the units icon.
        var formatString = getString(R.string.daily_play_buyback_broken)
        formatString = StringHelper.insertString(formatString, previousStreak.toString())
        title.text = formatString
        formatString = getString(R.string.daily_play_buyback_fix)
        formatString = StringHelper.insertString(formatString, buyBackCost.toString())
        val drawable = createDrawable(this, R.drawable.icon_units)
        val mutableReplacement = StringHelper.insertDrawable(formatString, drawable, ScreenUtils.getPixels(this, DESCRIPTION_UNIT_WIDTH), ScreenUtils.getPixels(this, DESCRIPTION_UNIT_HEIGHT))
        description.text = mutableReplacement
    }

    private fun setUpProgressBars(dailyPlayBadge: DailyPlayBadge, previousStreak: Int) {
        val dailyPlayProgress = findViewById<ImageView>(R.id.daily_play_buyback_progress)
        val drawableProgress: DailyPlayProgressRing = DailyPlayProgressRing(
                this@DailyPlayBuyBackActivity,
                R.attr.dailyPlayMainProgress,
                ScreenUtils.getPixels(this@DailyPlayBuyBackActivity, RADIUS).toFloat(),
                ScreenUtils.getPixels(this@DailyPlayBuyBackActivity, STROKE_WIDTH).toFloat(),
                R.attr.dailyPlayInactive
        )
        // These calls configure the ring before the listener and the percentages are set, and
        // before it is attached to the ImageView.
        drawableProgress.decelerateProgress(TIME_TAKEN)
        drawableProgress.removeBackground(true)
        drawableProgress.setStartAngle(START_ANGLE, TOTAL_ANGLE)
        drawableProgress.drawFire(SCALING, true)
        // On each animation frame the animated value becomes the ring's fill and scales the goal
        // time for the label; for example, a value of 0.5 with goalTimePlayed 600 shows 300
        // formatted by timeInMinutesSeconds.
        drawableProgress.progressFill.addUpdateListener { animation ->
            val animatePercentage = animation.animatedValue as Float
            dailyPlayProgress.invalidateDrawable(drawableProgress.setIncrementalPercentage(animatePercentage))
            val remainingTime = (dailyPlayBadge.goalTimePlayed * animatePercentage).toLong()
            drawableProgress.drawText(TimeStrings.timeInMinutesSeconds(remainingTime), getAttrColor(this@DailyPlayBuyBackActivity, R.attr.dailyPlayActiveNumbers), ScreenUtils.getPixels(this@DailyPlayBuyBackActivity, 44), 255, this@DailyPlayBuyBackActivity)
        }
        // Before the animation runs, the ring is drawn full (incremental 1f) and labelled with the
        // whole goal time, so the first frame matches this static state.
        drawableProgress.setStartingPercentage(dailyPlayBadge.goalTimePlayed)
        drawableProgress.setFinalPercentage(0f)
        drawableProgress.setIncrementalPercentage(1f)
        drawableProgress.drawText(TimeStrings.timeInMinutesSeconds(dailyPlayBadge.goalTimePlayed.toLong()), getAttrColor(this@DailyPlayBuyBackActivity, R.attr.dailyPlayActiveNumbers), ScreenUtils.getPixels(this@DailyPlayBuyBackActivity, 44), 255, this@DailyPlayBuyBackActivity)
        dailyPlayProgress.setImageDrawable(drawableProgress)
        // Handler() binds to the calling thread's looper, here the UI thread from onCreate, so the
        // animation starts on it after DELAY.
        val handler = Handler()
        handler.postDelayed({ drawableProgress.progressFill.start() }, DELAY)


        //Calendar Circles
        val dailyPlayProgressGroup = findViewById<DailyPlayProgress>(R.id.daily_play_buyback_calendar)
        // The calendar has one circle per child view; the count comes from the layout.
        val days = dailyPlayProgressGroup.childCount
        for (day in 0 until days) {
            // whichWeek picks the block of seven days that contains the previous streak. For
            // example, a previousStreak of 9 gives whichWeek 1, so child 0 maps to dayIndex 7 and
            // child 2 to dayIndex 9.
            val whichWeek = previousStreak / 7
            val dayIndex = whichWeek * 7 + day
            val view = dailyPlayProgressGroup.getChildAt(day)
            val itemReward = dailyPlayBadge.getReward(dayIndex)
            // Days after the broken streak get a small ring with the reward and the day number,
            // the day equal to previousStreak gets the missed icon, and earlier days keep the
            // layout's own image.
            if (previousStreak < dayIndex) {
                //Add progress ring to circularProgress
                val circularProgress = view.findViewById<ImageView>(R.id.daily_play_status)
                val layoutParams = circularProgress.layoutParams
                layoutParams.height = ScreenUtils.getPixels(this, 40)
                layoutParams.width = ScreenUtils.getPixels(this, 45)
                circularProgress.layoutParams = layoutParams
                circularProgress.setPadding(ScreenUtils.getPixels(this, 4), ScreenUtils.getPixels(this, 4), 0, 0)
                // The day number is highlighted only when it is the badge's current streak day and
                // the badge is not complete; units are drawn in daily mode when economyType is
                // "daily".
                val circleDrawable = ((DailyPlayProgressRing(this, R.attr.dailyPlayMainProgress, ScreenUtils.getPixels(this@DailyPlayBuyBackActivity, PROGRESS_MINI_LENGTH).toFloat(), ScreenUtils.getPixels(this@DailyPlayBuyBackActivity, PROGRESS_MINI_WIDTH).toFloat(), R.attr.dailyPlayInactive)
                        .setBackgroundColor(getAttrColor(this, R.attr.colorDropdown))
                        .setStartAngle(0f, 0f) as DailyPlayProgressRing)
                        .drawUnits(
                                getAttrColor(this@DailyPlayBuyBackActivity, R.attr.dailyPlayActiveNumbers), ScreenUtils.getPixels(this@DailyPlayBuyBackActivity, 8),
                                itemReward, false, dailyPlayBadge.economyType == "daily"
                        )
                        .drawText((dayIndex + 1).toString(), getAttrColor(this, if (dailyPlayBadge.currentStreak == dayIndex && !dailyPlayBadge.isComplete) R.attr.dailyPlayHighlightNumbers else R.attr.dailyPlayInactive), ScreenUtils.getPixels(this@DailyPlayBuyBackActivity, 12), 255, this) as DailyPlayProgressRing)
                circularProgress.setImageDrawable(circleDrawable)
                // A final percentage of 0 leaves the small ring without progress.
                circleDrawable.setFinalPercentage(0f)
            } else if (previousStreak == dayIndex) {
                val calendarCircle = view.findViewById<ImageView>(R.id.daily_play_status)
                calendarCircle.setImageDrawable(createDrawable(this, R.drawable.icon_daily_play_streak_missed))
            }
            // The first circle's strikethrough is constrained to start at its guideline and the
            // last one's to end at its guideline; a width of 0 lets ConstraintLayout size the line
            // between its constraints. Circles without a strikethrough view are skipped, and with
            // one child only the first branch applies.
            if (day == 0) {
                val strikethrough = view.findViewById<View>(R.id.daily_play_strikethrough)
                if (strikethrough != null) {
                    val layoutParams = strikethrough.layoutParams as ConstraintLayout.LayoutParams
                    val guideline = view.findViewById<Guideline>(R.id.calendar_guide)
                    layoutParams.startToStart = guideline.id
                    layoutParams.width = 0
                    strikethrough.layoutParams = layoutParams
                }
            } else if (day == dailyPlayProgressGroup.childCount - 1) {
                val strikethrough = view.findViewById<View>(R.id.daily_play_strikethrough)
                if (strikethrough != null) {
                    val layoutParams = strikethrough.layoutParams as ConstraintLayout.LayoutParams
                    val guideline = view.findViewById<Guideline>(R.id.calendar_guide)
                    layoutParams.endToEnd = guideline.id
                    layoutParams.width = 0
                    strikethrough.layoutParams = layoutParams
                }
            }
        }
    }
}
