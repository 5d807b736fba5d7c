/*
 * Shows one card per contest and rebuilds that list from ContestManager on every read: the running
 * contest first, then the last one, skipping whichever is null, so the list has zero, one or two
 * items. Each holder owns a CountDownTimer. It cancels the timer before binding again, and the
 * adapter cancels it on recycling, so a reused card never keeps counting for its previous contest.
 */
package com.brinetia.brinetia.bonus

import android.app.Activity
import android.content.Intent
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.contests.Contest
import com.brinetia.brinetia.contests.ContestActivity
import com.brinetia.brinetia.contests.ContestHelper
import com.brinetia.brinetia.contests.ContestManager
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.RoundCornerBitmapDrawable
import com.brinetia.brinetia.views.ShrinkableConstraintLayout

/**
 * The bonus page's contest cards: the running contest and the last one, each with its prize and
 * countdown; a tap opens the contest.
 */
class ContestAdapter : RecyclerView.Adapter<ContestAdapter.ContestViewHolder>() {
    private var nestedScrollListener: View.OnTouchListener? = null

    /**
     * Not cached, so getItemCount and onBindViewHolder always see ContestManager's current state.
     * If the list shrinks between counting and binding, getOrNull skips that position instead of
     * throwing.
     */
    private val contests: List<Contest>
        get() = listOfNotNull(ContestManager.getCurrentContest(), ContestManager.lastContest)

    /**
     * Given to every card, so touching one lets the main list know the row scrolls sideways.
     */
    fun setNestedScrollListener(listener: View.OnTouchListener) {
        nestedScrollListener = listener
        // Rebinds every card, so cards already on screen get the listener too.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = contests.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContestViewHolder =
        ContestViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bonus_contest, parent, false))

    override fun onBindViewHolder(holder: ContestViewHolder, position: Int) {
        contests.getOrNull(position)?.let { holder.onBind(it) }
    }

    override fun onViewRecycled(holder: ContestViewHolder) {
        // Stops the countdown before the holder is reused for another position.
        holder.cancelTimer()
        super.onViewRecycled(holder)
    }

    inner class ContestViewHolder(view: View) : RecyclerView.ViewHolder(view), Timer {
        val adapter: ContestAdapter get() = this@ContestAdapter
        private val layout: ShrinkableConstraintLayout = view.findViewById(R.id.contest_holder)
        private val prizeImage: ImageView = view.findViewById(R.id.prize_image)
        private val prizeName: TextView = view.findViewById(R.id.prize_name)
        private val endsIn: TextView = view.findViewById(R.id.ends_in)
        private var timer: CountDownTimer? = null

        fun onBind(contest: Contest) {
            prizeName.text = contest.prizeTitle
            // Unit prizes, and prizes with an empty image url, show the bundled chest drawable
            // instead of loading from a url.
            if (contest.isUnitPrize || contest.prizeImage.isEmpty()) {
                prizeImage.setImageResource(R.drawable.units_chest)
            } else {
                // Cleared first so a recycled card does not keep the previous contest's prize
                // image until the new one is set.
                prizeImage.setImageDrawable(null)
                ImageHelper.displayImageFromUrl(contest.prizeImage, prizeImage)
            }

            // Drops any timer from an earlier bind of this holder, so only one countdown writes to
            // endsIn.
            cancelTimer()
            timer = ContestHelper.getContestCountdown(contest, endsIn, ContestTimerCallback(contest, this))
            timer?.start()

            layout.background = RoundCornerBitmapDrawable(
                layout.context, R.drawable.background_gradient, ScreenUtils.getPixels(layout.context, CORNER_DP)
            )
            layout.post(ContestBackgroundSizeAction(layout))
            layout.setOnClickListener(OneTimeClickListener {
                // The contest is found by its id under the contest_id extra. The fade transition
                // applies only when the card's context is an Activity.
                it.context.startActivity(Intent(it.context, ContestActivity::class.java).putExtra("contest_id", contest.contestId))
                (it.context as? Activity)?.overridePendingTransition(R.anim.fadein, R.anim.nothing)
            })
            nestedScrollListener?.let { layout.addOnTouchListener(it) }
        }

        override fun cancelTimer() {
            timer?.cancel()
            timer = null
        }
    }

    companion object {
        /**
         * Corner radius in dp, converted to pixels for the card background on each bind.
         */
        private const val CORNER_DP = 10
    }
}
