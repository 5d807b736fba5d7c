/*
 * Shows one contest as two swipeable pages, details and participants, with a custom view in each
 * tab. setupViewPager creates both fragments with the same contest id argument and installs the
 * adapter. It then links the activity's TabLayout and styles each tab. It also keeps a reference
 * to the participants fragment, so updateContest does nothing until setupViewPager has run.
 */
package com.brinetia.brinetia.contests

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getResourceId

class ContestViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    // ==============================================================
    //   Subclasses
    // ==============================================================

    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        /**
         * Fragments and titles are parallel lists that share an index; only addFragment appends to
         * them, so both always have the same length.
         */
        private val mFragmentList: MutableList<Fragment> = ArrayList()
        private val mTitleList: MutableList<String> = ArrayList()

        /**
         * The position must be below getCount(), or the list lookup throws
         * IndexOutOfBoundsException.
         */
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mTitleList[position]
        }

        /**
         * The order of calls decides page order: the first fragment added becomes position 0.
         */
        internal fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mTitleList.add(title)
        }
    }

    // ==============================================================
    //   Init
    // ==============================================================

    private fun setUpTab(tabLayout: TabLayout, stringId: Int, @AttrRes iconAttr: Int, position: Int) {
        // getTabAt returns null for a position past the last tab, and each later step is
        // null-safe, so the method then changes nothing.
        val tab = tabLayout.getTabAt(position)
        if (tab != null) tab.setCustomView(R.layout.item_view_pager)
        val tabTitle = tab?.customView?.findViewById<TextView>(R.id.title)
        val tabImage = tab?.customView?.findViewById<ImageView>(R.id.image)
        tabTitle?.text = context.getString(stringId)
        // The icon is a theme attribute, so getResourceId turns it into a resource id before it is
        // set.
        tabImage?.setImageResource(context.getResourceId(iconAttr))
    }

    // ==============================================================
    //   Variables
    // ==============================================================

    private var fragmentDetails: FragmentContestDetails? = null
    /**
     * This stays null until setupViewPager assigns it.
     */
    private var fragmentParticipants: FragmentContestParticipants? = null

    // ==============================================================
    //   Updates
    // ==============================================================

    fun updateContest(contest: Contest) {
        // Only the participants page receives contest updates; the details fragment is not
        // notified here.
        fragmentParticipants?.updateContest(contest)
    }

    // ==============================================================
    //   Setup
    // ==============================================================

    fun setupViewPager(activity: ContestActivity, manager: FragmentManager, contestId: String) {
        // setup
        val viewPagerAdapter = ViewPagerAdapter(manager)
        // Both fragments get this same Bundle, which holds the id under the key "contest_id".
        val args = Bundle()
        args.putString("contest_id", contestId)

        // details fragment
        val fragment1 = FragmentContestDetails()
        fragment1.arguments = args
        viewPagerAdapter.addFragment(fragment1, activity.getString(R.string.tab_details))
        fragmentDetails = fragment1

        // participants fragment
        val fragment2 = FragmentContestParticipants()
        fragment2.arguments = args
        viewPagerAdapter.addFragment(fragment2, activity.getString(R.string.tab_participants))
        fragmentParticipants = fragment2

        // apply adapter
        adapter = viewPagerAdapter
        val contest: Contest? = ContestManager.getContestById(contestId)
        // Clearing first keeps listeners from piling up when setupViewPager is called again on
        // this pager.
        clearOnPageChangeListeners() // clear old
        addOnPageChangeListener(object : OnPageChangeListener { // add new
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {}
        })

        // tabs
        val tabLayout: TabLayout = activity.findViewById(R.id.tabs)
        // This creates the tabs from the adapter's page titles, so it must run before setUpTab,
        // which replaces their views.
        tabLayout.setupWithViewPager(this)

        // setup tabs
        setUpTab(tabLayout, R.string.tab_details, R.attr.icon_lines, 0)
        setUpTab(tabLayout,R.string.tab_participants, R.attr.icon_trophy, 1)
    }

}
