/*
 * Row that shows a live countdown to the next playlist only while GameManager reports no
 * discoveries, at least one game, a non-negative wait and a null lastEvaluatedKey. Any other bind
 * stops the timer and blanks and hides the text.
 */
package com.brinetia.brinetia.mixlist.verticalgametiles

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.mixlist.GameRowViewHolder
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.stringutils.TimeStrings
import com.brinetia.brinetia.utils.Timer

class DiscoverWeeklyCounterHolder(view: View) : GameRowViewHolder(view), Timer {
    private var title: TextView = view.findViewById(R.id.counter_text)
    private var timer: CountDownTimer? = null
    override var disableImpressions: Boolean = true

    override fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    override fun onBind() {
        super.onBind()

        // Any one of these four checks is enough to hide the row; for example, numberOfGames of 0
        // hides it even when the wait is positive.
        if(GameManager.getInstance().numberOfDiscoveries != 0 ||
            GameManager.getInstance().numberOfGames == 0
            || GameManager.getInstance().timeUntilNewPlaylist < 0
            || GameManager.getInstance().lastEvaluatedKey != null) {
            cancelTimer()
            title.text = ""
            title.visibility = View.GONE
            return
        }

        title.visibility = View.VISIBLE

        val time = GameManager.getInstance().timeUntilNewPlaylist
        if(time < 0) {
            title.text = ""
            return
        }

        // Cancel any existing timer before creating a new one
        timer?.cancel()
        // Both the old and new timer would write into the same title view, so a recycled holder
        // left running would overwrite the fresh countdown.
        timer = CountDownFactory.timerFactory(view.context, title, time, view.context.getString(R.string.discover_weekly_counter),
            TimeStrings.timeUntilFinished(view.context, 0, false))
        timer?.start()
    }
}
