package com.brinetia.brinetia.bonus.invite

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.views.pressableviews.PressableButton

/**
 * The user's invite ("mist") link: the server's base address, "invite/" and the user's uid, which
 * is also the code a friend enters as a promo code.
 */
object InviteHelper {
    private const val INVITE_PATH = "invite/"

    private fun linkPrefix(): String =
        System.getProperty("brinetia.baseUrl", CommunicationManager.BASE_URL) + INVITE_PATH

    /**
     * The local user's link, or null without a signed-in user.
     */
    fun getMistLink(context: Context): String? {
        val uid = UserManager.localUser()?.uid
        return if (uid.isNullOrEmpty()) null else linkPrefix() + uid
    }

    /**
     * Hands the link over on the main thread; without one an invite-link error is shown instead.
     */
    fun getInviteURLAsync(context: Context, onUrl: (String) -> Unit) {
        val link = getMistLink(context)
        if (link == null) {
            BrinetiaErrorDialog.createBrinetiaErrorDialog(context, ErrorResponses.INVITE_LINK_ERROR)
            return
        }
        Handler(Looper.getMainLooper()).post { onUrl(link) }
    }

    /**
     * True when the text carries an invite link, which chat does not let through.
     */
    fun containsMistLink(text: String): Boolean = text.contains(linkPrefix())

    /**
     * The button shares the invite link through the system chooser, after the signup wall.
     */
    fun setUpInviteButton(activity: BrinetiaActivity, button: PressableButton, handler: Handler) {
        button.setOnClickListener {
            UserManager.promptSignupWall(activity, "GUEST_CONVERT_INVITE") {
                button.addLoad()
                getInviteURLAsync(activity) { url ->
                    handler.post { shareInviteLink(activity, url) }
                }
            }
        }
    }

    fun shareInviteLink(context: Context, url: String) {
        val sendIntent = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, url)
            .setType("text/plain")
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.invite_using)))
    }
}
