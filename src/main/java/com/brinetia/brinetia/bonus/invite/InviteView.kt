package com.brinetia.brinetia.bonus.invite

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.views.TouchCaptureConstraintLayout
import com.brinetia.brinetia.views.pressableviews.PressableButton

/**
 * The invite page (root of activity_invite): what a friend's joining earns, a button that shares
 * the user's invite link, and a link to how invites work.
 */
class InviteView(context: Context, attrs: AttributeSet?) : TouchCaptureConstraintLayout(context, attrs), MainView {

    override fun onCreate() {
        findViewById<PressableButton?>(R.id.invite_button)?.let { button ->
            button.setMainString(context.getString(R.string.invite_button))
            (context as? BrinetiaActivity)?.let {
                InviteHelper.setUpInviteButton(it, button, Handler(Looper.getMainLooper()))
            }
        }
        findViewById<View?>(R.id.learn_more)?.setOnClickListener {
            context.startActivity(Intent(context, InviteExplanationActivity::class.java))
            (context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
        }
        onResume()
    }

    /**
     * The units can change while away, as the special promotion starts or ends.
     */
    override fun onResume() {
        val units = if (InviteManager.isInviteSpecialEnabled()) {
            InviteManager.getInviteSpecialUnits()
        } else {
            InviteManager.getBaseInviterUnits()
        }
        findViewById<TextView?>(R.id.description)?.text =
            StringHelper.insertString(context.getString(R.string.invite_description), units.toString())
    }
}
