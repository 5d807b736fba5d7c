/*
 * Asks the user to confirm blocking or unblocking one account and, on confirmation, sends the
 * matching request for puid through CommunicationManager. Building the object is enough, because
 * init shows the dialog at once and every other method is private. On success the local block list
 * is updated first, then the optional Blockable and a toast are refreshed only while the screen is
 * not finishing. On failure an error dialog appears unless the Activity is finishing.
 */
package com.brinetia.brinetia.chat.dialogs

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chatfeed.ChatFeedManager
import com.brinetia.brinetia.chatfeed.Conversation
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.game.MuteManager
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.profile.Blockable
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.FollowingAndBlockManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog

/**
 * The block flag picks the direction: true blocks and false unblocks. wouldYouLike only changes
 * the block message text, and blockable is optional, so callers without a view to refresh can pass
 * null.
 */
class BlockUserDialog(
    private val context: Context,
    private val username: String,
    private val puid: String,
    private val wouldYouLike: Boolean,
    private val block: Boolean,
    private val blockable: Blockable? = null
) {

    init {
        // Creation and display happen together, so each new instance shows one more dialog.
        createDialog()
    }

    private fun blockUser() {
        CommunicationManager.getInstance().blockUser(
            context,
            puid,
            object : BrinetiaHttpResponseHandler() {
                override fun onFailure(
                    errorDomain: String,
                    errorMessage: String,
                    errCode: Int
                ) {
                    // A Context that is not an Activity gives null here, and null != true, so the
                    // error dialog is still shown; only a finishing Activity suppresses it.
                    if ((context as? Activity)?.isFinishing != true) {
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, errCode)
                    }
                }

                override fun onSuccess(response: BrinetiaServerResponse) {
                    Analytics.logEvent("BLOCK_SUCCESS", Bundle().apply {
                        putString("puid", puid)
                    })

                    // The local block list changes only after the server confirms, so a failed
                    // request leaves it untouched. It changes even if the screen has closed.
                    FollowingAndBlockManager.addToBlock(puid, true)
                    // Skip the UI updates once the screen is finishing.
                    if ((context as? Activity)?.isFinishing == true) return
                    // Runs after the block list update above, so the Blockable sees local state
                    // that already includes the block.
                    blockable?.block()
                    Toast.makeText(context, StringHelper.insertString(context.getString(R.string.user_blocked), username), Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    private fun unblockUser() {
        CommunicationManager.getInstance().unblockUser(
            context,
            puid,
            object : BrinetiaHttpResponseHandler() {
                override fun onFailure(
                    errorDomain: String,
                    errorMessage: String,
                    errCode: Int
                ) {
                    if ((context as? Activity)?.isFinishing != true) {
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, errCode)
                    }
                }

                override fun onSuccess(response: BrinetiaServerResponse) {
                    Analytics.logEvent("UNBLOCK_SUCCESS", Bundle().apply {
                        putString("puid", puid)
                    })

                    // If the response carries a conversation object, the chat feed is refreshed
                    // with it and its room is unmuted. If the object is absent, this step is
                    // skipped and the block list is still updated below.
                    JSONParser.parseJSONObject(response.data, "conversation")?.let {
                        val conversation = Conversation(it)
                        ChatFeedManager.updateConversation(conversation, true, true)
                        MuteManager.unmuteRoom(conversation.cid, 0)
                    }
                    // Passes false where blockUser passes true, which reverses the local change
                    // even when the screen has already closed.
                    FollowingAndBlockManager.addToBlock(puid, false)

                    // Skip the UI updates once the screen is finishing.
                    if ((context as? Activity)?.isFinishing == true) return
                    blockable?.unblock()
                    Toast.makeText(context, StringHelper.insertString(context.getString(R.string.user_unblocked), username), Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    private fun createDialog() {
        // With wouldYouLike true and block false, the method returns before any dialog is built,
        // so no request is ever sent for that combination.
        if (wouldYouLike && !block) return

        // The cancel button gets an empty listener, so declining sends no request and changes no
        // state.
        val negativeClick = View.OnClickListener { }

        SimpleDialog(
            context,
            if (block) "BLOCK_USER" else "UNBLOCK_USER",
            context.getString(if (block) R.string.block_title else R.string.unblock_title),
            if (block) StringHelper.insertBoldString(
                context,
                context.getString(if (wouldYouLike) R.string.block_message_like else R.string.block_message),
                username
            ) else StringHelper.insertBoldString(context, context.getString(R.string.unblock_message), username),
            context.getString(if (block) R.string.block_yes else R.string.unblock_yes),
            context.getString(R.string.block_no),
            {
                // The confirm button is the only place a network request starts, and each tap
                // starts one request.
                if (block) blockUser()
                else unblockUser()
            },
            negativeClick
        ).show()
    }
}
