/*
 * Builds CountDownTimers that fire once per second and rewrite a TextView with a base string into
 * which the remaining time is inserted through StringHelper.insertColoredString. The variants
 * differ in what happens at zero: either a caller callback runs, or the text is replaced with a
 * finished message, plain or spanned. Timers are returned unstarted, so the caller must call
 * start() and is responsible for cancelling them.
 */
package com.brinetia.brinetia.stringutils

import android.content.Context
import android.os.CountDownTimer
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.widget.TextView
import com.brinetia.brinetia.R

object CountDownFactory {

    fun getEventTimer(context: Context,
                      timerText: TextView,
                      startTime: Long,
                      baseString: String,
                      onFinish: (() -> Unit)?
    ) : CountDownTimer {
        // Defaults: time text is not lowercased, is coloured with the game accent, and is not
        // bold.
        return getEventTimer(context, timerText, startTime, baseString, false, true, false, onFinish)
    }

    fun getEventTimer(context: Context,
                      timerText: TextView,
                      startTime: Long,
                      baseString: String,
                      lowerCaseTime: Boolean,
                      colored: Boolean,
                      bold: Boolean,
                      onFinish: (() -> Unit)?
    ) : CountDownTimer {
        return object : CountDownTimer(startTime, DateUtils.SECOND_IN_MILLIS) {
            override fun onFinish() {
                // With a null callback nothing happens at zero, and the text keeps its last tick
                // value.
                onFinish?.invoke()
            }

            override fun onTick(millisUntilFinished: Long) {
                timerText.text = StringHelper.insertColoredString(
                    context,
                    baseString,
                    TimeStrings.timeUntilFinished(context, millisUntilFinished, lowerCaseTime),
                    if (colored) R.attr.gameAccent else 0,
                    bold
                )
            }
        }
    }

    /**
     * Spanned variant: at zero the text becomes finishedString; ticks always use the accent
     * colour, with text neither lowercased nor bold.
     */
    fun timerFactory(context: Context, timerText: TextView, startTime: Long, baseString: String, finishedString: SpannableStringBuilder): CountDownTimer
            = object : CountDownTimer(startTime, DateUtils.SECOND_IN_MILLIS) {
        override fun onFinish() {
            timerText.text = finishedString
        }

        override fun onTick(millisUntilFinished: Long) {
            timerText.text = StringHelper.insertColoredString(context, baseString,
                    TimeStrings.timeUntilFinished(context, millisUntilFinished, false),
                    R.attr.gameAccent, false)
        }
    }

    /**
     * Same behaviour as the overload above, with plain-text finish content.
     */
    fun timerFactory(context: Context, timerText: TextView, startTime: Long, baseString: String, finishedString: String): CountDownTimer {
        return object : CountDownTimer(startTime, DateUtils.SECOND_IN_MILLIS) {
            override fun onFinish() {
                timerText.text = finishedString
            }

            override fun onTick(millisUntilFinished: Long) {
                timerText.text = StringHelper.insertColoredString(context, baseString,
                        TimeStrings.timeUntilFinished(context, millisUntilFinished, false),
                        R.attr.gameAccent, false)
            }
        }
    }
}
