package com.brinetia.brinetia.main.dialogs

import android.view.View
import android.os.Bundle
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.FullscreenDialogActivity
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager

class WelcomeBonusActivity : FullscreenDialogActivity() {
    companion object {
        private const val WELCOME_BONUS_REDEEMED_KEY = "welcome_bonus_redeemed_key"
        private const val SHOWN_VALUE = "true"
        private var shown = false

        /**
         * checks prefs and local user and returns true if we should show this dialog the
         * first time we need to start showing the dialog in our onResume hierarchy
         */
        fun shouldShow(): Boolean {
            // The static flag lasts only for the process and is set in onCreate, not here.
            if (!shown) {
                // Any non-empty stored value means the bonus was already shown. The empty default
                // means it never was.
                val welcomeBonusRedeemed = PrefUtils.getFromPrefs(WELCOME_BONUS_REDEEMED_KEY, "")
                if (welcomeBonusRedeemed.isEmpty()) {
                    val user = UserManager.localUser()
                    if (user != null && user.isNewishUser()) {
                        return true
                    }
                }
            }

            return false
        }
    }

    //region activity life cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_bonus)

        //mark on pref that we redeemed to avoid resubbmission once shown
        PrefUtils.saveToPrefs(WELCOME_BONUS_REDEEMED_KEY, SHOWN_VALUE)

        //mark on static to avoid redundancy when looping through onResume
        shown = true

        // Falls back to 200 when there is no local user.
        val credits = UserManager.localUser()?.credits ?: 200
        val bonusAmountView = findViewById<TextView>(R.id.bonus_amount)
        bonusAmountView?.apply {
            text = StringHelper.insertString(context.getString(R.string.plus_number), credits.toString())
        }

        // A null user counts as not a guest.
        if (UserManager.localUser()?.isGuest == true) {
            Analytics.logEvent("GUEST_WELCOME_BONUS")
        }
    }
    //endregion

    // The acknowledge button closes the screen.
    override fun setUpButton() {
        findViewById<View?>(R.id.button)?.setOnClickListener { finish() }
    }
}
