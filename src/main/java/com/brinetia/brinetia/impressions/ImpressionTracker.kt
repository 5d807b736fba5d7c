package com.brinetia.brinetia.impressions

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.listeners.AppLifecycleListener

/**
 * Keeps the pending impressions of list items and checks them while a list scrolls.
 */
object ImpressionTracker {
    // delay between impression checks while scrolling
    const val UPDATE_FREQUENCY = 100L
    /**
     * Handler() binds to the Looper of the thread that first touches this object, so that thread
     * must have one.
     */
    val handler: Handler = Handler()
    // a pending impression is an object that can be impressed / needs to be impressed
    private val pendingImpressions: MutableMap<ImpressionListData, Impressionable> = mutableMapOf() // keyed by the impression list data of each item

    init {
        // Registered once, when the object is first used.
        AppLifecycleListener.addOnBackgroundCallback { flushPendingImpressions(AppManager.getContext()) } // flush all impressions when the app goes to background
    }

    @Synchronized
    fun addPendingImpression(viewHolder: Impressionable){ // a viewholder that cannot currently be tracked
        // Keyed by list data, so a holder at the same position replaces the earlier one.
        pendingImpressions[viewHolder.getImpressionListData()] = viewHolder
        Log.d("imp","Adding ${viewHolder.getPackageNumber()} at ${viewHolder.getImpressionListData()}. List is now ${pendingImpressions.map { it.value.getPackageNumber() }}")
    }

    fun checkImpressions(repeat: Boolean = false) { // check the pending impressions
        Log.d("imp","Checking impressions for games ${pendingImpressions.map { it.value.getPackageNumber() }}")
        val pendingImpressionsIterator = pendingImpressions.values.toList()// iterate over a copy, as we want to be able to clear pending impressions without any issue
        pendingImpressionsIterator.forEach { view ->
            if (view.isOnScreen()) {
                Log.d("imp","Adding impression for ${view.getPackageNumber()}")
                view.trackImpression()
                removePendingImpression(view) // we don't need this anymore
            }
        }
        // Clears every queued check on this handler, so only one delayed check is ever waiting.
        handler.removeCallbacksAndMessages(null)
        if (repeat) {
            // The delayed call runs with repeat set, so checks keep running until the list is idle.
            handler.postDelayed({ checkImpressions(true) },UPDATE_FREQUENCY)
        }
    }

    @Synchronized
    fun flushPendingImpressions(context: Context?) {
        // Items still pending are dropped and not counted when the session ends.
        pendingImpressions.clear()
        Log.d("imp","Removing pending impressions. List is now ${pendingImpressions.map { it.value.getPackageNumber() }}")
        ImpressionManager.endSession(context) // send any impressions for the session
    }
    @Synchronized
    fun removePendingImpression(viewHolder: Impressionable) {
        pendingImpressions.remove(viewHolder.getImpressionListData())
        Log.d("imp","Removing ${viewHolder.getPackageNumber()} at ${viewHolder.getImpressionListData()}. List is now ${pendingImpressions.map { it.value.getPackageNumber() }}")
    }

    fun startTracking(recycler: RecyclerView) {
        recycler.addOnScrollListener(object: RecyclerView.OnScrollListener() { // check impressions while scrolling, stop when idle
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Dragging and settling both start checks.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    checkImpressions(true)
                } else {
                    // Once idle, any waiting check is cancelled and one final check runs.
                    checkImpressions()
                }
            }
        })
    }

}
