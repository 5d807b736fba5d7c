/*
 * Lets the user enter a promo code, redeems it through the server and shows a success dialog that
 * matches the kind of reward returned. onSubmit first checks for a developer-only "print " prefix,
 * which sends the rest of the text to the debugger instead of the server. Otherwise
 * redeemPromoCode sends the code, copies the returned credits onto the saved local user, refreshes
 * the units view and forwards the result to a BrinetiaCallback. That callback picks either the
 * avatar dialog or the generic success dialog. A failure reopens a fresh copy of this dialog with
 * the code and the server message as its error.
 */
package com.brinetia.brinetia.more

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.avatars.AvatarActivity
import com.brinetia.brinetia.avatars.AvatarManager
import com.brinetia.brinetia.dialogs.PredefinedDialogs
import com.brinetia.brinetia.dialogs.SimpleEditDialog
import com.brinetia.brinetia.dialogs.SweetLoader
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.BrinetiaDebugger
import com.brinetia.brinetia.utils.ScreenUtils

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import org.json.JSONObject

class MistcodeDialog(context: Context) : SimpleEditDialog(context, "MISTLINK", context.getString(R.string.promo_question), R.string.promo_invite_code, R.string.submit_button, R.string.cancel_button) {
    /**
     * Same delegation as the property below: the lambda forwards the entered text to the private
     * onSubmit function.
     */
    private val onSubmitListener: (String) -> Unit = { text -> onSubmit(text) }

    override val onSubmit: (String) -> Unit
        get() = onSubmitListener

    val mProgressDialog: SweetLoader = SweetLoader(context)

    /*
        SECRET PRETTY PRINT FOR DEV USERS
     */

    companion object {
        // Prefix that, for developer users, turns the input into a debug print request. It is six
        // characters long, and the length checks below rely on that.
        const val PRINT_SECRET = "print "
    }

    private fun isSecretPrettyPrint(code: String) : Boolean {
        val user = UserManager.localUser()
        when {
            user != null && user.isDev -> {
                when {
                    // Codes of six characters or fewer cannot hold the prefix plus anything after
                    // it, and this guard also keeps the substring below from going out of range.
                    code.length <= 6 -> return false
                    else -> {
                        // Compares the first six characters with the prefix. For example, "print
                        // users" gives "print " and matches, while "printer" gives "printe" and
                        // does not.
                        return code.substring(0..PRINT_SECRET.lastIndex) == PRINT_SECRET
                    }
                }
            }
        }

        return false
    }

    private fun onSubmit(c: String) {
        // PRETTY PRINT A LIST
        when {
            // The dev check comes first, so a matching code is never sent to the server or logged
            // as a promo click.
            isSecretPrettyPrint(c) -> {
                prettyPrint(c)
                return
            }
        }

        // DEFAULT
        mProgressDialog.show()

        val b = Bundle()
        b.putString("CODE", c)
        // The same bundle holding the code is reused for the click, invalid and valid events, so
        // all three carry the entered code.
        Analytics.logEvent("PROMO_CLICKED", b)

        redeemPromoCode(c, object : BrinetiaCallback(context) {
            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                Analytics.logEvent("INVALID_PROMO_CODE", b)
                // A new dialog is built rather than reusing this one, showing the code again
                // alongside the server's error message.
                MistcodeDialog(context).setError(c, errorMessage).show()
            }

            override fun onSuccess(successMessage: String) {
                Analytics.logEvent("VALID_PROMO_CODE", b)

                val activity = context as? Activity
                when {
                    // The success dialog is shown only while the hosting activity is not
                    // finishing; a non-Activity context skips it.
                    activity != null && !activity.isFinishing -> showGenericSuccessDialog(context, successMessage)
                }
            }

            // Receives the full response data when the redeemed code granted an avatar, as chosen
            // in redeemPromoCode.
            override fun onSuccess(data: JSONObject?) {
                Analytics.logEvent("VALID_PROMO_CODE", b)

                when {
                    data != null -> {
                        val activity = context as? Activity
                        when {
                            activity != null && !activity.isFinishing -> showAvatarSuccessDialog(context, data)
                        }
                    }
                }
            }
        })
    }

    private fun prettyPrint(c: String) {
        when {
            // Repeats the length guard so the substring below always has text after index 6. For
            // example, "print users" passes "users" to the debugger.
            c.length <= 6 -> return
        }

        // SHOW THE LIST
        BrinetiaDebugger.prettyPrintList(c.substring(6))
    }

    private fun redeemPromoCode(gid: String, c: BrinetiaCallback) {
        CommunicationManager.getInstance().redeemPromo(context, gid, object : BrinetiaHttpResponseHandler() {


            override fun onFailure(errDomain: String, errMessage: String, errCode: Int) {
                c.onFailure(errDomain, errMessage, errCode)
                // The caller's failure handler runs before the loader is dismissed.
                mProgressDialog.dismiss()
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                // The rest of the handling needs both a user object in the response and a saved
                // local user.
                val json = JSONParser.parseJSONObject(response.data, "user")

                when {
                    json != null -> {
                        val msg = JSONParser.parseJSONString(response.data, "msg")

                        val updaterUser = User(json)
                        val local = UserManager.localUser()

                        when {
                            local != null -> {
                                // Only the credit balance is taken from the server's user; other
                                // local fields stay as they were saved, and the result is
                                // persisted at once.
                                local.credits = updaterUser.credits
                                UserManager.saveLocalUser(local)

                                // IF WE ARE STILL ON THE ACTIVITY
                                val activity = context as? Activity
                                if (activity == null || !activity.isFinishing) {
                                    ScreenUtils.updateUnitsView(activity, local)
                                }

                                mProgressDialog.dismiss()

                                val name = JSONParser.parseJSONString(response.data, "avatarName")

                                when {
                                    // A non-empty avatarName decides the reward type. The whole
                                    // data object goes to the JSON overload for the avatar dialog;
                                    // otherwise only the msg text goes to the string overload.
                                    name.isNotEmpty() -> c.onSuccess(response.data)
                                    else -> c.onSuccess("$msg")
                                }
                            }
                        }
                    }
                }
            }

        })
    }

    /*
        SHOW THE SUCCESS UI HERE
     */
    fun showAvatarSuccessDialog(context: Context, data: JSONObject) {
        // The avatars in the response are handed to AvatarManager before any UI is built.
        AvatarManager.parseAvatars(data)

        val msg = JSONParser.parseJSONString(data, "msg")
        val name = JSONParser.parseJSONString(data, "avatarName")
        val imageUrl = JSONParser.parseJSONString(data, "avatarUrl")

        PredefinedDialogs.getSuccessDialog(context)
                .setTitle(context.getString(R.string.order_completed))
                .setDescription(msg)
                .setPositiveText(context.getString(R.string.awesome_confirm))
                .setNegativeText(context.getString(R.string.profile_word))
                .onNegative(object : MaterialDialog.SingleButtonCallback {
                    // The negative button acts as a shortcut to the profile: it logs the avatar
                    // name and opens AvatarActivity with the avatar's image URL and the to_profile
                    // flag.
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        val b = Bundle()
                        b.putString("AVATAR_NAME", name)
                        Analytics.logEvent("PROFILE_FROM_AVATAR_BUY", b)

                        val intent = Intent(context, AvatarActivity::class.java)
                        intent.putExtra("to_avatar", imageUrl)
                        intent.putExtra("to_profile", true)
                        context.startActivity(intent)

                        val activity = context as? Activity
                        activity?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                    }
                })
                .show()
    }

    /**
     * Used when the redeemed code carried no avatar; it shows only the server message with a
     * single confirm button.
     */
    fun showGenericSuccessDialog(context: Context, successMessage: String) {
        PredefinedDialogs.getSuccessDialog(context)
                .setTitle(context.getString(R.string.code_success_title))
                .setDescription(successMessage)
                .setPositiveText(context.getString(R.string.sweet_confirm))
                .show()
    }
}
