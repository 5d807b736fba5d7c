/*
 * A ViewPager with two ledger pages. setupViewPager installs an adapter whose position 0 builds
 * UnitLedgerFragment and any other position builds GemsLedgerFragment, then passes each page
 * change to the caller's callback.
 */
package com.brinetia.brinetia.ledger

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Pages of UnitGemLedgerActivity: 0 the units ledger, 1 the gems ledger.
 */
class UnitGemLedgerViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps the off-screen page's fragment at STARTED, so
     * only the visible ledger reaches onResume.
     */
    private class LedgerPagerAdapter(manager: FragmentManager) :
        FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment =
            if (position == 0) UnitLedgerFragment() else GemsLedgerFragment()

        override fun getCount(): Int = 2
    }

    /**
     * onPageSelected gets the new page index on each page change.
     */
    fun setupViewPager(activity: UnitGemLedgerActivity, manager: FragmentManager, onPageSelected: (Int) -> Unit) {
        adapter = LedgerPagerAdapter(manager)
        // Removing earlier listeners first means a repeated setup leaves exactly one listener, so
        // the callback does not run twice for one page change.
        clearOnPageChangeListeners()
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                onPageSelected(position)
            }
        })
    }
}
