/*
 * Base class for the badge dialogs that supplies redirect. If the given context is a GameDetails
 * screen whose current app matches its own package, redirect switches that screen's pager to the
 * details page and scrolls to its badges, without finishing the dialog. In every other case it
 * opens MainActivity in a new task, passing the pid and the source, and finishes the dialog.
 */
package com.brinetia.brinetia.badges.dialogs

import android.content.Context
import android.content.Intent
import com.brinetia.brinetia.dialogs.FullscreenDialogActivity
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.timeplay.TimeHelper

abstract class BadgeRedirectActivity: FullscreenDialogActivity() {

    protected fun redirect(context: Context, pid: String) {
        if (context is GameDetails
            && TimeHelper.getCurrentApp(context) == context.packageName) {

            // Already on the game's details screen: jump to its badges section
            context.getViewPager()?.also { viewPager ->
                if (viewPager.currentItem != GameDetails.DETAILS_PAGE) {
                    viewPager.setCurrentItem(GameDetails.DETAILS_PAGE)
                }

                viewPager.gameDetailsFragment.scrollToBadges()
            }
        } else {
            context.startActivity(Intent(context, MainActivity::class.java)
                .putExtra("pid", pid)
                .putExtra("from_unlock_notif", "badge")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

            finish()
        }
    }
}
