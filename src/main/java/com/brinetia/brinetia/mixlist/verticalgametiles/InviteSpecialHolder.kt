/*
 * Row showing an invite-special card whose title and countdown come from a fresh InviteViewModel
 * on every bind, with a tap opening the invite bottom sheet. Like the boosted header, it sets the
 * outer recycler's scrollType on touch once notifyMainRecycler has been called.
 */
package com.brinetia.brinetia.mixlist.verticalgametiles

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.View

import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.bonus.invite.InviteSpecialBottomSheet
import com.brinetia.brinetia.bonus.invite.InviteViewModel
import com.brinetia.brinetia.mixlist.GameRowViewHolder
import com.brinetia.brinetia.mixlist.gamelists.Listception
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler

class InviteSpecialHolder(view: View, val callback: () -> Unit) :
    GameRowViewHolder(view), Timer, Listception {
    private var timer: CountDownTimer? = null

    override fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Switch the main recycler's scroll type on touch; the event is not consumed
                recyclerView.scrollType = 1
                return false
            }
        })
    }

    override fun onBind() {
        super.onBind()

        // Cancelling first ensures a recycled holder never keeps the previous bind's timer while a
        // new one is created.
        cancelTimer()

        val inviteViewModel = InviteViewModel()

        inviteViewModel.getInviteSpecialTitleText(view.context, 0,true).let {
            view.findViewById<BrinetiaTextView>(R.id.inviteTitle).text = it
        }

        val firstTimer = view.findViewById<BrinetiaTextView>(R.id.inviteTimer)
        // The holder keeps only the returned timer so cancelTimer can stop it; the callback is
        // handed to the view model unchanged.
        timer = inviteViewModel.getInviteSpecialTimer(firstTimer, callback)

        view.findViewById<ShrinkableConstraintLayout>(R.id.inviteCard)
            .setOnClickListener {
                (view.context as? BrinetiaActivity)?.let {
                    Analytics.logEvent("INVITE_SPECIAL_MIXLIST", it)
                    InviteSpecialBottomSheet().show(it)
                }
            }
    }
}
