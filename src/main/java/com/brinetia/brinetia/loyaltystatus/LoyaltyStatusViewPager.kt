/*
 * Builds the three tabbed pages of the loyalty status screen. setupViewPager fills an inner
 * FragmentPagerAdapter with the pager's own fragment instances and gives each page a title from a
 * list indexed by the activity's page constants. It then logs every page selection and binds the
 * activity's TabLayout, giving each tab a title-only custom view. The adapter keeps fragments and
 * titles in two parallel lists, so position n is whatever the n-th addFragment call added. The
 * activity's layout must contain R.id.tabs before this runs.
 */
package com.brinetia.brinetia.loyaltystatus

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics

/**
 * Pages of the loyalty status screen, in the order of the LoyaltyStatusActivity page constants:
 * details, benefits of the current status, history.
 */
class LoyaltyStatusViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    /**
     * The three fragments are created once with the view, so a repeated setupViewPager call reuses
     * the same instances.
     */
    private val detailsFragment = LoyaltyStatusDetailsFragment()
    private val benefitsFragment = LoyaltyStatusBenefitsFragment()
    private val historyFragment = LoyaltyStatusHistoryFragment()

    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mTitleList = ArrayList<String>()

        // Returns the stored instance instead of building a new one; an index past the added pages
        // throws.
        override fun getItem(position: Int): Fragment = mFragmentList[position]

        override fun getCount(): Int = mFragmentList.size

        internal fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mTitleList.add(title)
        }

        // Titles share the fragments' indexes, so each title belongs to the fragment added with
        // it.
        override fun getPageTitle(position: Int): CharSequence = mTitleList[position]
    }

    fun setupViewPager(activity: LoyaltyStatusActivity, manager: FragmentManager) {
        val adapter = ViewPagerAdapter(manager)
        val titles = listOf(
            activity.getString(R.string.loyalty_status_tab_details),
            activity.getString(R.string.loyalty_status_tab_benefits),
            activity.getString(R.string.loyalty_status_tab_history)
        )
        // The loop below labels tab n with titles[n], so page n matches its tab only while the
        // page constants are 0, 1 and 2 in this order.
        adapter.addFragment(detailsFragment, titles[LoyaltyStatusActivity.DETAILS_PAGE])
        adapter.addFragment(benefitsFragment, titles[LoyaltyStatusActivity.BENEFITS_PAGE])
        adapter.addFragment(historyFragment, titles[LoyaltyStatusActivity.HISTORY_PAGE])
        // With three pages, a limit of 2 keeps both other pages alive from any position, so
        // swiping never recreates one.
        offscreenPageLimit = 2
        this.adapter = adapter

        // Clearing first keeps a repeated setup from logging each selection twice.
        clearOnPageChangeListeners()
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                Analytics.logEvent("LOYALTY_STATUS_PAGE_CHANGE", Bundle().apply { putInt("PAGE", position) })
            }
        })

        val tabLayout = activity.findViewById<TabLayout>(R.id.tabs)
        // setupWithViewPager makes one tab per adapter page; the loop then swaps each tab's view
        // for the title-only layout and writes the title into its TextView.
        tabLayout.setupWithViewPager(this)
        // getTabAt returns null for a missing tab, and the safe calls then skip that position.
        titles.forEachIndexed { position, title ->
            tabLayout.getTabAt(position)?.setCustomView(R.layout.item_view_pager_title_only)
            tabLayout.getTabAt(position)?.customView?.findViewById<TextView>(R.id.title)?.text = title
        }
    }
}
