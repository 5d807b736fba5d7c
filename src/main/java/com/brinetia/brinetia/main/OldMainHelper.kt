/*
 * Implements MainHelper with a view pager whose tabs are bound to a TabLayout, plus a custom top
 * bar in the support action bar. The constructor wires toolbar, pager and tabs, and the other
 * methods work on these fields. setUpActionBar must run before updateUser for the level update to
 * reach the top bar. Page ids become pager positions through MainActivity.getPage for navigation
 * and tab lookup, while isPage keeps its own fixed table.
 */
package com.brinetia.brinetia.main

import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.ActionBar

import com.google.android.material.tabs.TabLayout
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager

class OldMainHelper(activity: MainActivity) : MainHelper {

    private var mViewPager: MainViewPager? = null
    private var mTopBar: MainTopBar? = null
    private var mTabLayout: TabLayout? = null

    init {
        activity.setSupportActionBar(activity.findViewById(R.id.toolbar))
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)

        mViewPager = activity.findViewById(R.id.viewpager)
        // The pager is set up before the tab layout is bound, because setupWithViewPager builds
        // its tabs from the pager's adapter.
        mViewPager?.setUpViewPager(activity.supportFragmentManager, activity)
        mTabLayout = activity.findViewById(R.id.tabs)
        mTabLayout?.setupWithViewPager(mViewPager)
    }

    override fun getViewPager(): MainViewPager? {
        return mViewPager
    }

    override fun goToPage(page: Int) {
        val curPage = MainActivity.getPage(page)
        // A negative position means the id has no tab here, so the pager stays where it is.
        if (curPage >= 0) {
            mViewPager?.currentItem = curPage
        }
    }

    // Maps a main page id to the tab position of the view pager
    override fun isPage(page: Int): Boolean {
        // Ids not listed give false, and so does any id while the pager is null. For example, page
        // 7 is true only when the pager shows position 3.
        return when (page) {
            0 -> mViewPager?.currentItem == 0
            5 -> mViewPager?.currentItem == 1
            2 -> mViewPager?.currentItem == 2
            7 -> mViewPager?.currentItem == 3
            4 -> mViewPager?.currentItem == 4
            else -> false
        }
    }

    override fun onCreate() {
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun refreshTabs(activity: MainActivity) {
        // The chat tab's label is two spaces with the chat icon drawable inserted at index 0,
        // rebuilt on each refresh.
        val spanned = StringHelper.insertDrawable(
            "  ",
            activity.createDrawable(MainActivity.getChatButtonThin()), 0
        )
        // The tab is found through the same id-to-position mapping as goToPage; with no tab layout
        // or no such tab, nothing changes.
        val tab = mTabLayout?.getTabAt(MainActivity.getPage(5))
        tab?.text = spanned
    }

    override fun scrollToTop() {
        super.scrollToTop()
    }

    override fun setUpActionBar(activity: MainActivity) {
        val supportActionBar = activity.supportActionBar

        // Inflated against the content view only for its layout params and not attached there; the
        // action bar becomes its parent.
        mTopBar = activity.layoutInflater.inflate(
            R.layout.actionbar_points,
            activity.findViewById<ViewGroup>(android.R.id.content), false
        ) as MainTopBar
        val params = ActionBar.LayoutParams(
            ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.MATCH_PARENT
        )
        // Replaces all display flags with custom-view only, hiding the title and home elements so
        // the top bar fills the bar.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setCustomView(mTopBar, params)
        mTopBar?.setUpTopBar(activity)
    }

    override fun setUpTabs(activity: MainActivity) {

    }

    override fun setUseScrollState(useScrollState: Boolean) {
        super.setUseScrollState(useScrollState)
    }

    override fun updateBonus() {
        // Reaches the bonus fragment through the pager and re-runs its onResume; does nothing if
        // the pager or fragment is missing.
        mViewPager?.let {
            val fragment = it.bonusUnitsFragment
            fragment?.onResume()
        }
    }

    override fun updateGames() {
        mViewPager?.let {
            val fragment = it.gamesFragment
            fragment?.updateGames()
        }
    }

    override fun updateUser(activity: MainActivity, callback: (User) -> Unit) {
        val user = UserManager.localUser()
        // Without a local user, neither the avatar nor the level is updated, and callback is not
        // passed on.
        user?.let {
            val playerImage = activity.findViewById<ImageView>(R.id.player_image)
            // The avatar view may be absent from the current layout, in which case only the level
            // is updated.
            if (playerImage != null) {
                ImageHelper.displayImageFromUrl(user.avatarUrl, playerImage)
            }

            // callback is handed to the top bar, which stays null until setUpActionBar has run.
            mTopBar?.updateLevel(activity, callback)
        }
    }
}
