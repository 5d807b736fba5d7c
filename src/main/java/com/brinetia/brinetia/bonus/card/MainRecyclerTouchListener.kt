package com.brinetia.brinetia.bonus.card

import android.view.MotionEvent
import android.view.View

import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler

internal class MainRecyclerTouchListener(private val recycler: SmoothPaginatedRecycler) :
    View.OnTouchListener {

    /**
     * Runs for every event type, from down through up. It never consumes an event, so the card's
     * click listener still fires.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // switch the main recycler's scroll type while the card is touched
        recycler.scrollType = 1
        // makes sure the onTouch() can still be recognized by the view
        return false
    }
}
