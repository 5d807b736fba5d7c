package com.brinetia.brinetia.tutorial

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog

/**
 * One way of presenting the first-run tutorial. TutorialOverlay drives it through the states.
 */
interface Tutorial {
    /**
     * Shows the given state on the activity; false when this activity has nothing for that state.
     */
    fun render(activity: Activity, tutorialState: Int): Boolean

    fun onShow()

    fun onHide()

    /**
     * True when the tutorial used the back press.
     */
    fun onBackPressed(): Boolean

    fun setUpInviteDialog(body: String?, listener: MaterialDialog.SingleButtonCallback?)
}
