/*
 * A ViewPager for the main screen that builds its four pages, refuses swipes while the tutorial
 * should show, and logs page changes. setUpViewPager creates a MainPagerAdapter holding the games,
 * chat feed, rewards and bonus fragments in that order. It keeps references to the games, rewards
 * and bonus fragments so other code can reach them. On each touch release it pauses the attached
 * video and cancels the shrink view, if either is set.
 */
package com.brinetia.brinetia.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.bonus.BonusUnitsFragment
import com.brinetia.brinetia.chatfeed.ChatFeedFragment
import com.brinetia.brinetia.dialogs.DialogManager
import com.brinetia.brinetia.mixlist.GamesFragment
import com.brinetia.brinetia.reward.RewardsFragment
import com.brinetia.brinetia.tutorial.TutorialOverlay
import com.brinetia.brinetia.video.BrinetiaVideoView
import com.brinetia.brinetia.views.Shrinkable

class MainViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    var gamesFragment = GamesFragment()
    /**
     * Null until setUpViewPager creates the bonus fragment.
     */
    var bonusUnitsFragment: BonusUnitsFragment? = null
    var rewardsFragment = RewardsFragment()
    var shrinkView: Shrinkable? = null
    var videoView: BrinetiaVideoView? = null

    /**
     * Returning false while the tutorial should show keeps the pager from claiming gestures from
     * its children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean =
        if (TutorialOverlay.shouldShowTutorial(context)) false
        else super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Runs before the tutorial check, so a release still pauses the video and cancels the
        // shrink even when the touch is then refused.
        if (event.action == MotionEvent.ACTION_UP) {
            videoView?.pause()
            shrinkView?.forceCancel()
        }
        return if (TutorialOverlay.shouldShowTutorial(context)) false
        else super.onTouchEvent(event)
    }

    fun setUpViewPager(supportFragmentManager: FragmentManager, activity: Activity) {
        // Keeps up to five pages alive on each side of the current one, which covers all four
        // fragments, so none is torn down while swiping.
        offscreenPageLimit = 5
        val adapter = MainPagerAdapter(activity, supportFragmentManager).also {
            it.addFragment(gamesFragment)
            it.addFragment(ChatFeedFragment())
            it.addFragment(rewardsFragment)
            it.addFragment(BonusUnitsFragment().also { fragment -> bonusUnitsFragment = fragment })
        }
        this.adapter = adapter

        // Drops earlier listeners so that calling setup again doesn't log each page change more
        // than once.
        clearOnPageChangeListeners()
        addOnPageChangeListener(object: OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                val bundle = Bundle()
                // Elvis binds looser than +, so the fallback is the position as text, e.g. "2",
                // used when the adapter isn't a MainPagerAdapter.
                val currentPageName = (this@MainViewPager.adapter as? MainPagerAdapter)?.getPageName(position) ?: "" + position
                bundle.putString("PAGE_NAME", currentPageName)
                Analytics.logEvent("MAIN_PAGE_CHANGE", bundle)

                // Every page selection also calls DialogManager.showDialogs for the hosting
                // activity.
                DialogManager.showDialogs(activity)
            }
        })
    }
}
