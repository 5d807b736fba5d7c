/*
 * Asks the user for an id in a single-field edit dialog, sends it to the server as a god-chat
 * request, and on success opens the returned conversation in PrivateChatActivity. The base
 * dialog's onSubmit property hands the typed text to the private onSubmit, which shows a
 * SweetLoader, closes the input dialog and starts the request. Both response callbacks dismiss
 * that loader before doing anything else.
 */
package com.brinetia.brinetia.more

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.dialogs.SimpleEditDialog
import com.brinetia.brinetia.dialogs.SweetLoader
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.privatechat.PrivateChatActivity
import com.brinetia.brinetia.utils.BrinetiaErrorDialog

class GodChatDialog(context: Context) : SimpleEditDialog(context, "GOD_CHAT", context.getString(R.string.god_chat_title), R.string.god_chat_hint, R.string.submit_button, R.string.cancel_button) {
    /**
     * Bound once at construction, so the overriding getter returns the same lambda every time. The
     * lambda calls the private onSubmit function, not the property of the same name.
     */
    private val onSubmitListener: (String) -> Unit = { text -> onSubmit(text) }

    override val onSubmit: (String) -> Unit
        get() = onSubmitListener

    val mProgressDialog: SweetLoader = SweetLoader(context)

    private fun onSubmit(gid: String) {
        when {
            // Empty input returns before the loader is shown, so nothing is sent and no event is
            // logged.
            gid.isEmpty() -> return
        }

        mProgressDialog.show()
        // The input dialog is closed right after the loader appears, so only the loader stays on
        // screen while the request runs.
        dismiss()

        Analytics.logEvent("GOD_CHAT_SUBMIT")

        CommunicationManager.getInstance().submitGodChat(context, gid, object : BrinetiaHttpResponseHandler() {

            override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                mProgressDialog.dismiss()
                BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, errCode)
            }

            override fun onSuccess(response: BrinetiaServerResponse) {
                mProgressDialog.dismiss()

                // A response without a conversation object only clears the loader; no chat is
                // opened and no success event is logged.
                val json = JSONParser.parseJSONObject(response.data, "conversation")
                when {
                    json != null -> {
                        val conversation = Conversation(json)
                        Analytics.logEvent("GOD_CHAT_SUCCESS")

                        val intent = Intent(context, PrivateChatActivity::class.java)
                        intent.putExtra("conversation", conversation)

                        context.startActivity(intent)
                        // The slide-up transition is applied only when the context is an Activity;
                        // other contexts still start the chat, but without it.
                        val activity = context as? Activity
                        activity?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                    }
                }
            }

        })
    }

}
