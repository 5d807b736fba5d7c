/*
 * Extends the MainView lifecycle hooks with operations for a MainActivity's tabs, action bar, user
 * and level refresh, game and bonus updates, and page navigation.
 */
package com.brinetia.brinetia.main

import com.brinetia.brinetia.user.User

interface MainHelper: MainView {
    fun isPage(page: Int): Boolean
    fun setUpTabs(activity: MainActivity)
    fun setUpActionBar(activity: MainActivity)
    fun refreshTabs(activity: MainActivity)
    fun updateUser(activity: MainActivity, callback: (User) -> Unit)
    fun updateGames()
    fun updateBonus()
    fun goToPage(page: Int)
    fun getViewPager(): MainViewPager?
}
