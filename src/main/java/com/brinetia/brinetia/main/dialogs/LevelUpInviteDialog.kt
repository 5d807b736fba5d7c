/*
 * Shows an invite prompt once for each new highest level and displays itself from its constructor
 * when given a MainActivity. The highest level already prompted is stored in prefs as a string.
 * The dialog appears only for a higher level, and only once per process because of the companion
 * shown flag. Its button logs an analytics event, opens InviteActivity with a slide transition and
 * dismisses, while the close button only dismisses.
 */
package com.brinetia.brinetia.main.dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.bonus.invite.InviteActivity
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.main.MainActivity

class LevelUpInviteDialog(context: Context, val level: Int): GenericDialog(context, "LEVEL_UP_INVITE") {
    companion object {
        /**
         * This flag is static and lives for the whole process. After one display, no later
         * instance shows, even for a higher level.
         */
        var shown = false
        const val LEVEL_UP_INVITE_SEEN_KEY = "level_up_invite_dialog_seen"
    }

    init {
        setUpDialog(context)
    }

    private fun setUpDialog(context: Context) {
        // With any other context nothing is set up and nothing is shown.
        if (context !is MainActivity) return

        if (!shown) {
            // The default is "0". If "3" is stored, level 4 shows the dialog and saves "4", while
            // a later level 3 or 4 is skipped.
            val currentMax = PrefUtils.getFromPrefs(LEVEL_UP_INVITE_SEEN_KEY, "0")

            if (level > currentMax.toInt()) {
                // If inflation or the lookup yields null, the method returns quietly without
                // showing anything.
                val view = View.inflate(context, R.layout.dialog_level_up_invite, null) ?: return
                val radialBackgroundView: ImageView = view.findViewById(R.id.background_rays) ?: return

                val rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_slow)
                rotateAnimation.interpolator = LinearInterpolator()
                radialBackgroundView.animation = rotateAnimation

                // Setup buttons
                setPositiveClickListener(view.findViewById(R.id.button), {
                    Analytics.logEvent("LEVEL_UP_INVITE_DIALOG_REDIRECT", context)
                    context.startActivity(Intent(context, InviteActivity::class.java))
                    (context as? Activity)?.overridePendingTransition(R.anim.nothing, R.anim.slide_from_bottom)
                    dismiss()
                })

                setNegativeClickListener(view.findViewById(R.id.close_x), {
                    dismiss()
                })

                shown = true
                // The level is saved before showing, so the same level never prompts again, even
                // if the dialog is closed without acting.
                PrefUtils.saveToPrefs(LEVEL_UP_INVITE_SEEN_KEY, "$level")
                dialogBuilder.setView(view)
                show()
            }
        }
    }
}
