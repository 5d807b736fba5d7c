/*
 * A ViewPager for the game details screen that holds the details, rooms and leaderboard pages and
 * does not intercept swipes while a tutorial should show. setupViewPager puts three of the four
 * fragment fields into a new adapter and hands each fragment the same argument Bundle. It replaces
 * any page-change listeners with one listener that pauses or starts the details page, applies a
 * stored badge-unlock flag, hides the keyboard away from chat, logs the page and calls
 * DialogManager. The adapter is returned, not assigned to the pager, so the caller attaches it.
 */
package com.brinetia.brinetia.gamedetails.gameviews

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.brinetia.common.game.BaseGame
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.badges.BadgeManager
import com.brinetia.brinetia.dialogs.DialogManager
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.gamedetails.gamechat.GameChatFragment
import com.brinetia.brinetia.gamedetails.gameinfo.GameDetailsFragment
import com.brinetia.brinetia.gamedetails.gameleaderboard.GameLeaderboardFragment
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomfragment.GameRoomsFragment
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.tutorial.TutorialOverlay
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager

class GameDetailsViewPager : ViewPager {
    val gameLeaderboardFragment: GameLeaderboardFragment = GameLeaderboardFragment()
    val gameChatFragment: GameChatFragment = GameChatFragment()
    val gameRoomsFragment: GameRoomsFragment = GameRoomsFragment()
    val gameDetailsFragment: GameDetailsFragment = GameDetailsFragment()

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    /**
     * While the tutorial should show, this returns false without calling super, so the pager never
     * claims a touch to begin a swipe; otherwise ViewPager decides as usual.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return !TutorialOverlay.shouldShowTutorial(context) && super.onInterceptTouchEvent(event)
    }

    /**
     * The listener captures game, activity and uid from this call, so the badge check always uses
     * the game passed here.
     */
    fun setupViewPager(
        manager: FragmentManager,
        game: Game?,
        listId: String,
        fromNotif: String?,
        fromTimeTrackFail: Boolean,
        activity: Activity,
        permissionsSheet: Boolean = false
    ): ViewPagerAdapter {
        // uid of the local user, used to build the badge prefs key
        val uid = UserManager.localUser()?.uid ?: ""
        // setup view pager keep all three fragments attached
        offscreenPageLimit = 2
        val adapter = ViewPagerAdapter(manager)
        // One Bundle object is given to every fragment, so they all read the same game, list id
        // and notification flags under these keys.
        val bundle = Bundle()
        bundle.putSerializable("com.brinetia.brinetia.GAME_DETAILS", game)
        bundle.putSerializable("from_unlock_notif", fromNotif)
        bundle.putSerializable("GAME_LIST_ARG", listId)
        bundle.putSerializable("from_tt_fail", fromTimeTrackFail)
        bundle.putSerializable("show_permissions_sheet", permissionsSheet)
        gameDetailsFragment.arguments = bundle
        gameChatFragment.arguments = bundle
        gameRoomsFragment.arguments = bundle
        gameLeaderboardFragment.arguments = bundle
        adapter.addFragment(gameDetailsFragment)
        adapter.addFragment(gameRoomsFragment)
        // Adapter positions follow insertion order: details is 0, rooms is 1 and leaderboard is 2,
        // and the GameDetails page constants are compared against these positions.
        adapter.addFragment(gameLeaderboardFragment)

        // set pager listener
        clearOnPageChangeListeners()
        // Clearing first means a second call to setupViewPager replaces the listener rather than
        // stacking another, but it also removes listeners added anywhere else.
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                // call pause/resume and start/stop on appropriate fragments
                if (position != GameDetails.DETAILS_PAGE) {
                    gameDetailsFragment.pagePause()
                } else {
                    gameDetailsFragment.pageStart()
                    // check if badges need to be updated
                    game?.let {
                        // The badge work runs only when a game was passed, BadgeManager reports
                        // that the game needs updating, and the "badge" feature is enabled.
                        if (BadgeManager.needsUpdating(it.packageNumber) &&
                            FeatureManager.checkEnabled("badge")
                        ) {
                            // The key joins uid, package number and "-BU"; for uid "u1" and
                            // package 42 it is "u142-BU", and with no local user it is "42-BU".
                            val badgesUnlocked = PrefUtils.getFromPrefs(
                                uid + it.packageNumber + "-BU",
                                ""
                            )

                            // clear the stored unlock flag and mark the game's badges as unlocked
                            if ("true" == badgesUnlocked) {
                                // Removing the key consumes the flag, so a later visit to the
                                // details page does not apply the unlock again.
                                PrefUtils.removeFromPrefs(
                                    uid + it.packageNumber + "-BU"
                                )
                                it.badgesUnlocked = true
                                it.badgesStatus = BaseGame.BADGES_UNLOCKED
                                GameManager.getInstance().updateKeepPlayingList(it, false)
                            }
                            // The badge view refresh runs whenever the check above passed, even
                            // with no stored flag, and is skipped if the fragment has no view yet.
                            gameDetailsFragment.view?.let {
                                    nnView -> gameDetailsFragment.updateBadges(nnView)
                            }
                        }
                    }
                }

                if (position != GameDetails.CHAT_PAGE) {
                    // The keyboard is hidden with the pager's window token on every page except
                    // chat.
                    val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(windowToken, 0)
                } else {
                    (context as? GameDetails)?.refreshTabs()
                }

                // log page changes
                val pageChangeBundle = Bundle()
                pageChangeBundle.putInt("PAGE", position)
                Analytics.logEvent("GAME_DETAILS_PAGE_CHANGE", pageChangeBundle)
                // showDialogs runs on every page selection, including returns to a page already
                // seen.
                DialogManager.showDialogs(activity)
            }
        })
        return adapter
    }

    /**
     * Inner, so getPageTitle can reach the pager's context to build the icon drawables.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(
        manager
    ) {
        /**
         * getCount and getItem read only this list; a position at or past its size makes getItem
         * throw.
         */
        private val mFragmentList = ArrayList<Fragment>()

        internal fun addFragment(fragment: Fragment):Boolean {
            return mFragmentList.add(fragment)
        }
        
        override fun getCount(): Int = mFragmentList.size

        override fun getItem(position: Int): Fragment = mFragmentList[position]

        /**
         * A title is four spaces with the icon drawable inserted at index 0, so tabs show an icon
         * and no text; a position that matches no branch keeps attr at 0.
         */
        override fun getPageTitle(position: Int): CharSequence {
            var attr = 0
            when (position) {
                GameDetails.DETAILS_PAGE -> attr = R.attr.icon_lines
                GameDetails.LEADERBOARD_PAGE -> attr = R.attr.icon_trophy
                GameDetails.CHAT_PAGE -> {
                    var gameChatRoomManager = UltraRoomManager.getCurrentGameChatRoomManager()
                    // fall back to the plain chat icon when there is no chat room manager
                    if (gameChatRoomManager != null) {
                        // When a chat room manager exists, it supplies the icon attribute.
                        attr = gameChatRoomManager.getChatButton(GameDetails.DETAILS_PAGE)
                    } else {
                        attr = R.attr.icon_chat
                    }
                }
            }

            return StringHelper.insertDrawable(
                "    ",
                context.createDrawable(attr),
                0
            )
        }
    }
}
