package com.brinetia.brinetia.bonus.invite

import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.annotation.AttrRes
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.stringutils.CountDownFactory
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.views.pressableviews.PressableButton
import com.brinetia.common.text.BrinetiaTextView

/**
 * Texts of the special invite promotion's cards and sheet.
 */
class InviteViewModel {

    /**
     * The promotion's title with its units in colorAttr (0 keeps the text colour).
     */
    fun getInviteSpecialTitleText(context: Context, @AttrRes colorAttr: Int, bold: Boolean): CharSequence =
        StringHelper.insertColoredString(
            context,
            context.getString(R.string.invite_special_title),
            InviteManager.getInviteSpecialUnits().toString(),
            colorAttr,
            bold
        )

    /**
     * Counts the text down to the promotion's end, already started; onFinish runs when it ends.
     * Null when the promotion has no end.
     */
    fun getInviteSpecialTimer(textView: BrinetiaTextView, onFinish: () -> Unit): CountDownTimer? {
        val end = InviteManager.getInviteSpecialEnd()
        if (end == Long.MAX_VALUE) return null
        return CountDownFactory.getEventTimer(
            textView.context, textView, end - System.currentTimeMillis(),
            textView.context.getString(R.string.ends_in), onFinish
        ).start()
    }

    /**
     * Fills the promotion's sheet or screen (sheet_invite_special): title, countdown, how it
     * works and the share button. onEnd runs when the promotion ends; the timer is returned for
     * cancelling.
     */
    fun setUpInviteSpecial(view: View, activity: BrinetiaActivity, onEnd: () -> Unit): CountDownTimer? {
        view.findViewById<TextView>(R.id.inviteTitle).text =
            getInviteSpecialTitleText(activity, R.attr.colorAccent, true)
        view.findViewById<TextView>(R.id.description).text = InviteManager.getInviteExplanation(activity)
        val button = view.findViewById<PressableButton>(R.id.invite_button)
        button.setMainString(activity.getString(R.string.invite_button))
        InviteHelper.setUpInviteButton(activity, button, Handler(Looper.getMainLooper()))
        return getInviteSpecialTimer(view.findViewById(R.id.inviteTimer), onEnd)
    }
}
