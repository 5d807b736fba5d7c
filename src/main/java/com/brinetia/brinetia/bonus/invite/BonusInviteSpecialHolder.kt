/*
 * Binds the bonus page's special invite row. Each bind rebuilds the title with the promotion's
 * units, restarts the countdown to its end, and wires the card to log an event and open the invite
 * sheet. Binding, recycling and cancelTimer all share the timer field, so a rebound or recycled
 * holder keeps no old countdown.
 */
package com.brinetia.brinetia.bonus.invite

import android.os.CountDownTimer
import android.view.View
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.mixlist.gamelists.Listception
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler
import com.brinetia.common.text.BrinetiaTextView

/**
 * The special invite row of the bonus page; onExpired runs when the promotion's countdown ends.
 */
class BonusInviteSpecialHolder(val view: View, private val onExpired: () -> Unit) :
    SimpleViewHolder<Any>(view), Timer, Listception {
    /**
     * Set in onBind; null after cancelTimer or when the promotion has no end.
     */
    private var timer: CountDownTimer? = null

    override fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
        view.setOnTouchListener { _, _ ->
            // Touching this item switches the main recycler's scroll type
            recyclerView.scrollType = 1
            // Returning false leaves the touch unconsumed, so the item's normal clicks and
            // scrolling still happen.
            false
        }
    }

    override fun onBind() {
        super.onBind()
        // A holder can be rebound without being recycled, so the previous countdown is stopped
        // before a new one starts.
        cancelTimer()
        val inviteViewModel = InviteViewModel()
        view.findViewById<BrinetiaTextView>(R.id.inviteTitle).text =
            inviteViewModel.getInviteSpecialTitleText(view.context, 0, true)
        timer = inviteViewModel.getInviteSpecialTimer(view.findViewById(R.id.inviteTimer), onExpired)
        view.findViewById<View>(R.id.inviteCard).setOnClickListener {
            (view.context as? BrinetiaActivity)?.let {
                // This runs only when the context is a BrinetiaActivity; otherwise the click does
                // nothing.
                Analytics.logEvent("INVITE_SPECIAL_BONUS", it)
                InviteSpecialBottomSheet().show(it)
            }
        }
    }

    override fun onRecycle() {
        super.onRecycle()
        cancelTimer()
    }
}
