/*
 * Lays out the bonus list and keeps its scroll position across screen instances. onCreate builds a
 * vertical list with a fresh adapter, applies any position held in
 * RedesignedMainHelper.bonusScrollState, then clears it. onDestroy writes the layout manager's
 * state back there and releases the adapter. onCreate must run first, since before it the adapter
 * is null and onResume does nothing.
 */
package com.brinetia.brinetia.bonus

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brinetia.brinetia.R
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.main.RedesignedMainHelper

class BonusUnitsView constructor(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs), MainView {

    private var bonusRecycler: RecyclerView? = null

    private var bonusAdapter: BonusUnitsAdapter? = null

    private fun initRefreshController() {
        // The cast is non-null, so a layout without swipe_reward_container throws here. Disabling
        // the layout turns off the pull-to-refresh gesture.
        val swipeRefreshLayout = findViewById<View>(R.id.swipe_reward_container) as SwipeRefreshLayout
        swipeRefreshLayout.isEnabled = false
    }

    override fun onCreate() {
        bonusRecycler = findViewById<View>(R.id.bonus_recycler) as RecyclerView?
        bonusRecycler?.setLayoutManager(LinearLayoutManager(context, RecyclerView.VERTICAL, false))
        bonusAdapter = BonusUnitsAdapter()
        bonusRecycler?.adapter = bonusAdapter

        // scroll to previous position
        val bonusPosition = RedesignedMainHelper.bonusScrollState
        if (bonusPosition != null) {
            bonusRecycler?.layoutManager?.onRestoreInstanceState(bonusPosition)
        }
        // The saved state is used once, so a later onCreate without an onDestroy in between starts
        // at the top.
        RedesignedMainHelper.bonusScrollState = null

        initRefreshController()
    }

    override fun onDestroy() {
        // This is null when there is no recycler, which also clears any earlier saved position.
        RedesignedMainHelper.bonusScrollState =
            bonusRecycler?.layoutManager?.onSaveInstanceState()

        bonusAdapter?.onDestroy()
        // Once cleared, later onResume calls are no-ops.
        bonusAdapter = null
    }

    override fun onResume() {
        bonusAdapter?.onResume()
    }
}
