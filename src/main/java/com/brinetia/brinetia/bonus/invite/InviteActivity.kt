/*
 * Hosts activity_invite as a full screen. When the root view is an InviteView, its touch capture
 * is turned off and the create and resume hooks are forwarded to it. Leaving by back or by the x
 * button slides the screen down.
 */
package com.brinetia.brinetia.bonus.invite

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.utils.ScreenUtils

/**
 * The invite page on its own screen; it slides up on opening and down on leaving.
 */
class InviteActivity : BrinetiaActivity() {
    private var inviteView: InviteView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarDark)
        setContentView(R.layout.activity_invite)
        // The as? cast leaves inviteView null when the layout's first child is not an InviteView,
        // and the later hooks then do nothing.
        inviteView = (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as? InviteView)?.apply {
            setTouchCaptureEnabled(false)
            onCreate()
        }
        findViewById<View?>(R.id.x_button)?.setOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        inviteView?.onResume()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }
}
