package com.brinetia.brinetia.chat.dialogs

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chat.ChatManager
import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.profile.Blockable
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.BrinetiaErrorDialog

/**
 * Lets the user report another user, a chat message, a profile or a game room, picking one or
 * more of the given reasons. The reasons are sent as their resource names, comma separated. After
 * a successful report the blockable screen offers to block the user.
 *
 * @param type report type: 1 game chat, 2 private chat or profile, 3 game room chat, 4 game room
 * @param cid the conversation, chat room or game room id
 * @param puid the reported user (the room creator for a game room)
 * @param name the reported user's or room's name, shown in the title
 */
class ReportDialog(
    context: Context,
    private val type: Int,
    private val cid: String,
    private val puid: String,
    private val name: String,
    private val blockable: Blockable?,
    @StringRes private val reasons: List<Int>
) : GenericDialog(context, REPORT_TYPE) {

    companion object {
        const val GAME_ROOM_REPORT_TYPE = 4

        /**
         * Chat types of ChatManager (game chat, private chat, game room chat) keep their number as
         * the report type.
         */
        fun getReportTypeFromChatType(chatType: Int): Int {
            return when (chatType) {
                ChatManager.GAME_CHAT_TYPE -> 1
                ChatManager.PRIVATE_CHAT_TYPE -> 2
                ChatManager.GAME_ROOM_CHAT_TYPE -> 3
                else -> chatType
            }
        }
    }

    private var message: ChatMessage? = null
    private var pid: String? = null
    private var bio: String? = null
    private val checked = BooleanArray(reasons.size)

    init {
        dialogBuilder.setTitle(StringHelper.insertString(context.getString(R.string.report_title), name))
            .setMultiChoiceItems(
                reasons.map { context.getString(it) }.toTypedArray(), checked
            ) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(R.string.report_submit) { _, _ ->
                Analytics.logEvent(dialogType, "_DIALOG_POSITIVE", context)
                sendReport()
            }
            .setNegativeButton(R.string.block_no) { _, _ ->
                Analytics.logEvent(dialogType, "_DIALOG_NEGATIVE", context)
            }
    }

    // The reported message, for a report from a chat message
    fun setMessage(message: ChatMessage) {
        this.message = message
    }

    // The game of a reported game room
    fun setPid(pid: String) {
        this.pid = pid
    }

    // The reported profile's description
    fun setBio(bio: String) {
        this.bio = bio
    }

    private fun sendReport() {
        val selected = reasons.filterIndexed { index, _ -> checked[index] }
            .joinToString(",") { context.resources.getResourceEntryName(it) }
        val handler = object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse) {
                if ((context as? Activity)?.isFinishing == true) return
                Toast.makeText(context, R.string.report_sent, Toast.LENGTH_SHORT).show()
                blockable?.forceBlockDialog(true)
            }

            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                if ((context as? Activity)?.isFinishing != true) {
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, errCode)
                }
            }
        }
        val communicationManager = CommunicationManager.getInstance()
        val reportedBio = bio
        when {
            type == GAME_ROOM_REPORT_TYPE ->
                communicationManager.reportGameRoom(context, puid, pid ?: "", cid, selected, handler)
            reportedBio != null ->
                communicationManager.reportProfile(context, puid, name, reportedBio, selected, handler)
            else ->
                communicationManager.reportSocial(context, puid, cid, type, selected, message?.relevantString ?: "", handler)
        }
    }
}
