/*
 * Holds the main screen's fragments in the order they were added and hands them to a
 * FragmentPagerAdapter by position. Each page title is an icon rather than text: a two-space
 * string with a theme-attribute drawable inserted at index 0. The icon for position 1 switches
 * between search and chat depending on SearchGamesManager.usingTab().
 */
package com.brinetia.brinetia.main

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.game.search.managers.SearchGamesManager
import com.brinetia.brinetia.stringutils.StringHelper

class MainPagerAdapter(val context: Context, manager: FragmentManager) : FragmentPagerAdapter(manager) {
    private val mFragmentList = ArrayList<Fragment>()

    fun addFragment(fragment: Fragment) { mFragmentList.add(fragment) }

    override fun getItem(position: Int): Fragment = mFragmentList[position]
    override fun getCount() = mFragmentList.size
    /**
     * Returns the fragment's class simple name; MainViewPager logs it as the page name on each
     * page change.
     */
    fun getPageName(position: Int): String = this.getItem(position).javaClass.simpleName

    override fun getPageTitle(position: Int): CharSequence {
        // Positions beyond 4 get a null drawable, which is still passed to insertDrawable.
        val drawable: Drawable? = if (position == 0) {
            createDrawable(context, R.attr.icon_games_thin)
        } else if (position == 1) {
            val resId = if (SearchGamesManager.usingTab())
                R.attr.icon_search else MainActivity.getChatButtonThin()
            createDrawable(context, resId)
        } else if (position == 2) {
            createDrawable(context, R.attr.icon_shop_thin)
        } else if (position == 3) {
            createDrawable(context, R.attr.icon_share_thin)
        } else if (position == 4) {
            createDrawable(context, R.attr.icon_more_vertical)
        } else null

        return StringHelper.insertDrawable("  ", drawable, 0)
    }
}
