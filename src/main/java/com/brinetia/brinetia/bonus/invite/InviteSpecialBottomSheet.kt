/*
 * Fills the sheet through InviteViewModel and keeps its countdown, which dismisses the sheet when
 * the promotion ends. onDestroyView cancels the countdown so it cannot fire on a removed view.
 */
package com.brinetia.brinetia.bonus.invite

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.sheets.GenericBottomSheet

/**
 * Prompts the user to invite friends while the special invite promotion runs.
 */
class InviteSpecialBottomSheet : GenericBottomSheet() {
    override val layout: Int = R.layout.sheet_invite_special
    private var timer: CountDownTimer? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a BrinetiaActivity host, the sheet stays unfilled and has no timer or close
        // button.
        val activity = activity as? BrinetiaActivity ?: return
        // Allowing state loss lets the timer's dismissal go through even if it fires after the
        // state is saved.
        timer = InviteViewModel().setUpInviteSpecial(view, activity) { dismissAllowingStateLoss() }
        view.findViewById<View?>(R.id.x_button)?.setOnClickListener { dismiss() }
    }

    override fun onDestroyView() {
        timer?.cancel()
        timer = null
        super.onDestroyView()
    }
}
