/*
 * Hosts the four tier benefit pages in a ViewPager with matching tabs and reports the level of
 * each newly selected page. setupViewPager builds an adapter whose insertion order fixes positions
 * 0 to 3 as bronze, silver, gold and platinum. The companion constants and onPageSelected use the
 * same order. It then attaches the tab layout found through the given activity and replaces each
 * tab with a title-only custom view, so it must run after the activity has set the layout that
 * contains those tabs.
 */
package com.brinetia.brinetia.loyaltystatus

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.brinetia.brinetia.R

class LoyaltyBenefitsViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    /**
     * One fragment per tier is created with the pager and reused by every setup call.
     */
    private val bronzeBenefitsFragment = LoyaltyStatusBenefitsFragment(false, "bronze")
    private val silverBenefitsFragment = LoyaltyStatusBenefitsFragment(false, "silver")
    private val goldBenefitsFragment = LoyaltyStatusBenefitsFragment(false, "gold")
    private val platinumBenefitsFragment = LoyaltyStatusBenefitsFragment(false, "platinum")

    /**
     * getTabAt returns null when no tab exists at pos, so the safe-call chain skips that tab
     * without error.
     */
    private fun setUpTab(tabs: TabLayout, title: String, pos: Int) {
        tabs.getTabAt(pos)?.setCustomView(R.layout.item_view_pager_title_only)
        val view = tabs.getTabAt(pos)?.customView
        view?.findViewById<TextView>(R.id.title)?.text = title
    }

    /**
     * Keeps fragments and titles in two parallel lists; addFragment appends to both, so one index
     * names the same page in each.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        internal fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mTitleList[position]
        }
    }

    fun setupViewPager(activity: LoyaltyBenefitsActivity, manager: FragmentManager, onPageSwitch: (String) -> Unit) {
        val adapter = ViewPagerAdapter(manager)

        adapter.addFragment(bronzeBenefitsFragment, LoyaltyStatus.parseStatusLevel(activity, "bronze"))
        adapter.addFragment(silverBenefitsFragment, LoyaltyStatus.parseStatusLevel(activity, "silver"))
        adapter.addFragment(goldBenefitsFragment, LoyaltyStatus.parseStatusLevel(activity, "gold"))
        adapter.addFragment(platinumBenefitsFragment, LoyaltyStatus.parseStatusLevel(activity, "platinum"))

        this.adapter = adapter

        // Removes earlier listeners so that a repeated setup does not also invoke an old callback.
        clearOnPageChangeListeners()
        addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Maps the position back to a level string; any position outside 1 to 3 reports
            // bronze.
            override fun onPageSelected(position: Int) {
                val statusLevel = when (position) {
                    1 -> "silver"
                    2 -> "gold"
                    3 -> "platinum"
                    else -> "bronze"
                }
                onPageSwitch(statusLevel)
            }
        })
        val tabLayout = activity.findViewById<TabLayout>(R.id.loyalty_benefits_tabs)
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, so the custom views
        // are applied after it.
        tabLayout.setupWithViewPager(this)
        setUpTab(tabLayout, LoyaltyStatus.parseStatusLevel(activity, "bronze"), BRONZE_POSITION)
        setUpTab(tabLayout, LoyaltyStatus.parseStatusLevel(activity, "silver"), SILVER_POSITION)
        setUpTab(tabLayout, LoyaltyStatus.parseStatusLevel(activity, "gold"), GOLD_POSITION)
        setUpTab(tabLayout, LoyaltyStatus.parseStatusLevel(activity, "platinum"), PLATINUM_POSITION)
    }

    companion object {
        const val BRONZE_POSITION = 0
        const val SILVER_POSITION = 1
        const val GOLD_POSITION = 2
        const val PLATINUM_POSITION = 3
    }
}
