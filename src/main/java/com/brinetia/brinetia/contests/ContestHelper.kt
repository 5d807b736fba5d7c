/*
 * Converts a contest's integer state codes into UI text. One method either starts a countdown in a
 * TextView or writes fixed text into it. The other picks the description for the user's state.
 * Both read every string from resources through the given context and keep no state of their own.
 */
package com.brinetia.brinetia.contests

import android.content.Context
import android.os.Build
import android.os.CountDownTimer
import android.text.SpannableString
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.TimeStrings

object ContestHelper {
    /**
     * Returns a CountDownTimer based on the contest state, or null when no countdown applies. Will update the textview countdown with the appropriate value based on state.
     */
    fun getContestCountdown(contest: Contest, textView: TextView, callback: () -> Unit): CountDownTimer? {
        // Stays null in states 2 and above, where the view gets fixed text instead of a running
        // timer, so callers must handle a null return.
        var timer: CountDownTimer? = null
        when (contest.contestState) {
            0 -> {
                // State 0 counts down contest.timeRemaining() under the ends_in prefix. The
                // caller's callback is wrapped in a lambda and handed to the factory.
                timer = CountDownFactory.getEventTimer(textView.context, textView, contest.timeRemaining(), textView.context.getString(R.string.ends_in)) { -> callback() }
            }

            // State 1 uses the same factory but counts timeToReveal() under the winner-countdown
            // prefix.
            1 -> timer = CountDownFactory.getEventTimer(textView.context, textView, contest.timeToReveal(), textView.context.getString(R.string.contest_winner_countdown)) { -> callback() }

            2 -> textView.text = textView.context.getString(R.string.contest_ended_countdown)
            else -> textView.text = StringHelper.insertColoredString(
                textView.context,
                textView.context.getString(R.string.contest_winner_tba_countdown),
                textView.context.getString(R.string.contest_tba_countdown), R.attr.gameAccent, false
            )
        }
        return timer
    }

    /**
     * Returns the description text matching the user's state in the contest.
     */
    fun getContestDescription(context: Context, contest: Contest): SpannableString {
        // Every branch yields a SpannableString. State 7 and any unlisted value fall through to
        // the thanks-for-participating text.
        val description = when (contest.userState) {
            0 -> SpannableString(context.getString(R.string.contest_default_description))

            // Inserts the contest cost, in its toString() form, into the fee template.
            1 -> SpannableString(StringHelper.insertString(context.getString(R.string.contest_fee_description), contest.cost.toString()))

            2 -> SpannableString(context.getString(R.string.contest_complete_criteria_description))

            // States 3 and 8 switch to a no-emoji resource below API 24.
            3 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SpannableString(context.getString(R.string.contest_be_sure_to_finish_description))
            } else {
                SpannableString(context.getString(R.string.contest_be_sure_to_finish_description_no_emoji))
            }
            4 -> {
                // Formats timeRemainingInMinutes() as hours and minutes, then passes it to
                // insertColoredString with 0 and true as the last two arguments.
                StringHelper.insertColoredString(
                    context, context.getString(R.string.contest_entered_description),
                    TimeStrings.getHoursMinutes(context, contest.timeRemainingInMinutes()), 0, true
                )
            }
            5 -> SpannableString(context.getString(R.string.contest_stay_tuned_description))

            6 -> SpannableString(context.getString(R.string.contest_missed_out_description))

            8 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SpannableString(context.getString(R.string.contest_you_are_winner_description))
            } else {
                SpannableString(context.getString(R.string.contest_you_are_winner_description_no_emoji))
            }
            else -> SpannableString(context.getString(R.string.contest_thanks_participating_description))
        }
        return description
    }

}
