/*
 * Binds a contest header row that shows the prize image, a countdown into endsIn, the winner or a
 * placeholder, and a description. It implements Timer so that its owner can stop the countdown
 * through cancelTimer.
 */
package com.brinetia.brinetia.contests

import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.utils.Timer

class WinnerHolder(view: View) : RecyclerView.ViewHolder(view), Timer {
    private val backgroundImage: ImageView = view.findViewById(R.id.background_image)
    private val prizeImage: ImageView = view.findViewById(R.id.prize_image)
    private val endsIn: TextView = view.findViewById(R.id.ends_in)
    private val avatarImage: ImageView = view.findViewById(R.id.avatar_image)
    private val winnerName: TextView = view.findViewById(R.id.winner_name)
    private val winnerSubtitle: TextView = view.findViewById(R.id.grand_winner)
    private val description: TextView = view.findViewById(R.id.contest_description)
    private var mTimer: CountDownTimer? = null

    /**
     * Cancelling first keeps a rebound holder from running two countdowns on one TextView. The
     * lambda passed to ContestHelper calls this method again, which restarts the countdown for the
     * same contest whenever it is invoked.
     */
    private fun setUpTimer(contest: Contest) {
        mTimer?.cancel()
        mTimer = null
        mTimer = ContestHelper.getContestCountdown(contest, endsIn) { setUpTimer(contest) }
        mTimer?.start()
    }

    override fun cancelTimer() {
        mTimer?.cancel()
        mTimer = null
    }

    fun onBind(contest: Contest) {
        val isUnit: Boolean = contest.isUnitPrize
        // Unit prizes and contests with an empty prize image URL both fall back to the chest
        // drawable.
        if (isUnit || contest.prizeImage.isEmpty()) {
            prizeImage.setImageResource(R.drawable.units_chest)
        } else {
            // Clears the old drawable first so that a recycled holder does not show the previous
            // contest's prize while the URL loads.
            prizeImage.setImageDrawable(null)
            ImageHelper.displayImageFromUrl(contest.prizeImage, prizeImage)
        }
        setUpTimer(contest)
        // An empty winnerUid means no winner yet, so placeholder text and the blank avatar are
        // shown.
        if (contest.winnerUid.isNotEmpty()) {
            winnerName.text = contest.winnerName
            winnerSubtitle.text = itemView.context.getString(R.string.contest_grand_winner_subtitle)
            avatarImage.setImageDrawable(null)
            ImageHelper.displayImageFromUrl(contest.winnerAvatar, avatarImage)
        } else {
            winnerName.text = itemView.context.getString(R.string.contest_question_marks_title)
            winnerSubtitle.text = itemView.context.getString(R.string.contest_winner_tba_subtitle)
            avatarImage.setImageResource(R.drawable.contest_blank_avatar)
        }
        description.text = ContestHelper.getContestDescription(itemView.context, contest)
    }
}
