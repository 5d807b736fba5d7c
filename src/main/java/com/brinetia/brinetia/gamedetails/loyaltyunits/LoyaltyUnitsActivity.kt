/*
 * Shows one game's loyalty purchases, fetched page by page from LoyaltyUnitsManager. Every page is
 * merged into mAmounts, and showItems then rebuilds the whole list from it, with a header first.
 * mLoading keeps fetches from overlapping. mFinished stops paging once a page adds nothing new.
 */
package com.brinetia.brinetia.gamedetails.loyaltyunits

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.ScreenUtils

/**
 * The units (or gems) earned by purchases in one loyalty game, newest first, under a header with
 * the total earned against the game's cap. Extras: game_name_extra, multiplier_extra (Double),
 * max_extra (Int), game_pid.
 */
class LoyaltyUnitsActivity : BrinetiaActivity() {

    private val mAdapter = LoyaltyUnitsRecyclerAdapter(this)
    /**
     * Purchases loaded so far, with no two sharing a timestamp; the header total is summed from
     * them.
     */
    private val mAmounts = mutableListOf<LoyaltyUnitsAmountItem>()
    private var mLoading = false
    private var mFinished = false

    private var mPid = ""
    private var mGameName = ""
    private var mMultiplier = 0.0
    private var mMax = 0
    /**
     * Read once, when the activity is built; the header and the empty row use it to show gems
     * instead of units.
     */
    private val mUseGems = FeatureManager.checkEnabled("loyalty_gems")

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarDark)
        setContentView(R.layout.activity_loyalty_units)
        findViewById<View>(R.id.left_button).setOnClickListener { onBackPressed() }

        mPid = intent.getStringExtra("game_pid") ?: ""
        mGameName = intent.getStringExtra("game_name_extra") ?: ""
        mMultiplier = intent.getDoubleExtra("multiplier_extra", 0.0)
        mMax = intent.getIntExtra("max_extra", 0)

        val recycler = findViewById<PaginatedRecycler>(R.id.content_view)
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler.adapter = mAdapter
        // The next page starts at the oldest loaded timestamp, or at 0 when the adapter returns
        // none.
        recycler.getMoreItems = { if (!mFinished) fetch(mAdapter.getOldestLoyaltyUnitsAmountItem()?.ts ?: 0L) }

        // Shows the header with a zero total before the first fetch; no empty row yet, since
        // mFinished is still false.
        showItems()
        fetch(0L)
    }

    /** The header with everything earned so far, then the purchases or the empty row. */
    private fun showItems() {
        // Total earned across all loaded purchases, e.g. 30 and 20 give 50.
        val header = LoyaltyUnitsHeaderItem(mMultiplier, mAmounts.sumOf { it.earned }, mMax, mGameName, mUseGems)
        mAdapter.clearItems()
        // The empty row appears only when loading is finished and nothing was earned, e.g. when
        // the first page returns no items.
        mAdapter.addLoyaltyUnitsItems(
            listOf(header) + if (mAmounts.isEmpty() && mFinished) listOf(LoyaltyUnitsEmptyItem(mUseGems)) else mAmounts
        )
    }

    private fun fetch(start: Long) {
        // Drops requests while one is running, so repeated scroll triggers start one fetch.
        if (mLoading) return
        mLoading = true
        mAdapter.addLoader(LoyaltyUnitsLoader())
        LoyaltyUnitsManager.fetchLoyaltyUnits(this, mPid, start, { items ->
            mLoading = false
            Analytics.logEvent(if (start == 0L) "LOYALTY_UNITS_FIRST_FETCH_SUCCESS" else "LOYALTY_UNITS_FETCH_SUCCESS",
                Bundle().apply { putString("PID", mPid); putInt("NUM_ITEMS", items.size) })
            // A purchase counts as new only if no loaded one has its timestamp; a page that only
            // repeats loaded timestamps ends paging.
            val new = items.filter { item -> mAmounts.none { it.ts == item.ts } }
            if (new.isEmpty()) mFinished = true
            mAmounts.addAll(new)
            showItems()
        }, { errorDomain, errorMessage, errCode ->
            mLoading = false
            mAdapter.removeLoader()
            BrinetiaErrorDialog.createBrinetiaErrorDialog(this, errorDomain, errorMessage, errCode)
        })
    }

    private class LoyaltyUnitsLoader : LoyaltyUnitsItem(LoyaltyUnitsRecyclerAdapter.LOADER_TYPE) {
        override fun isLoader(): Boolean = true
    }
}
