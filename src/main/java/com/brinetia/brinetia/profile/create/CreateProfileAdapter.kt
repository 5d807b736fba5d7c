/*
 * Serves a fixed page list to the profile ViewPager, clamping out-of-range positions to the first
 * or last page.
 */
package com.brinetia.brinetia.profile.create

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class CreateProfileAdapter(fm: FragmentManager, private val fragments: List<Fragment>) : FragmentStatePagerAdapter(fm) {

    /**
     * An empty list yields a new blank Fragment.
     */
    override fun getItem(position: Int) =
        if (fragments.isEmpty())
            Fragment()
        else if (position >= fragments.size)
            fragments[fragments.size - 1]
        else if (position >= 0)
            fragments[position]
        else
            fragments[0]

    override fun getCount() = fragments.size

    /**
     * POSITION_NONE makes the pager recreate its pages on every data change.
     */
    override fun getItemPosition(any: Any) = POSITION_NONE
}
