/*
 * Shows sheet_invite_special as a full screen that InviteViewModel fills. The countdown closes the
 * screen the way back does when the promotion ends. The returned timer is held until onDestroy
 * cancels it, so it cannot tick past the activity.
 */
package com.brinetia.brinetia.bonus.invite

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.utils.ScreenUtils

/**
 * The special invite promotion on its own screen, opened from its local notification.
 */
class InviteSpecialActivity : BrinetiaActivity() {
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarDark)
        setContentView(R.layout.sheet_invite_special)
        val content = findViewById<View>(R.id.parent)
        timer = InviteViewModel().setUpInviteSpecial(content, this) { onBackPressed() }
        findViewById<View>(R.id.x_button).setOnClickListener { onBackPressed() }
    }

    override fun onDestroy() {
        timer?.cancel()
        timer = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The exit animation is set after finishing, so the screen slides down instead of using
        // the default transition.
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }
}
