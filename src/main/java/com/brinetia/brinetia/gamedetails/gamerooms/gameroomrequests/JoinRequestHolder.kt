/*
 * Binds one pending join request into a list row and turns its two buttons into confirm and
 * decline actions. Each click logs an analytics event, puts the pressed button into its loading
 * state and hands the request to the adapter's request manager. On success the adapter is told the
 * request is processed, loading ends and a toast names the user. On failure an error dialog is
 * shown and loading ends with the opposite flag.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomrequests

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.userroommodels.RequesterRoomUser
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.pressableviews.PressableButton
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

/**
 * The adapter is kept so the click handlers can reach its request manager and report processed
 * requests back to it.
 */
class JoinRequestHolder(
    view: View,
    private val adapter: JoinRequestAdapter
) : SimpleViewHolder<RequesterRoomUser>(view) {

    private val avatar = view.findViewById<ImageView>(R.id.request_avatar)
    private val username = view.findViewById<TextView>(R.id.request_username)
    private val level = view.findViewById<TextView>(R.id.request_level)
    private val message = view.findViewById<TextView>(R.id.request_message)
    private val confirmButton = view.findViewById<PressableButton>(R.id.confirm_button)
    private val declineButton = view.findViewById<PressableButton>(R.id.decline_button)

    /**
     * Runs on every bind, and setOnClickListener replaces the previous listener, so the handlers
     * below always capture the item of the latest bind.
     */
    override fun onBind(item: RequesterRoomUser) {
        username.text = item.name
        // The level text is built by inserting the room level number into the localized template.
        level.text = StringHelper.insertString(
            StringInterpolator.getString(
                itemView.context,
                R.string.game_room_level
            ), item.roomGameLevel.toString()
        )
        message.text = item.requestMessage
        // Clears the image left from an earlier bind so an old avatar is not shown while the new
        // URL loads.
        avatar.setImageDrawable(null)
        ImageHelper.displayImageFromUrl(item.avatarUrl, avatar)

        confirmButton.setOnClickListener { view ->
            fun onRequestSuccess() {
                adapter.notifyRequestProcessed(item.uid)
                confirmButton.removeLoad(false)
                Toast.makeText(
                    view.context,
                    StringHelper.insertString(
                        view.context.getString(R.string.game_room_pending_confirmed),
                        item.name
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // When no room is found for the item's cid, the event is logged with a null bundle.
            Analytics.logEvent(
                "GAME_ROOM_CONFIRM",
                UltraRoomManager.getGameRoom(item.cid)?.bundle,
                itemView.context
            )
            // Loading starts before the network call, so the button shows progress until one of
            // the two callbacks ends it.
            confirmButton.addLoad()
            adapter.requestManager.confirmRequest(
                view.context,
                item,
                onRequestSuccess = { onRequestSuccess() },
                onRequestFailure = { errorDomain, errorMessage, errCode ->
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(view.context, errorDomain, errorMessage, errCode)
                    confirmButton.removeLoad(true)
                })
        }

        // Mirrors the confirm handler but calls declineRequest and uses the declined message;
        // success passes false to removeLoad and failure passes true, as for confirm.
        declineButton.setOnClickListener { view ->
            fun onRequestSuccess() {
                adapter.notifyRequestProcessed(item.uid)
                declineButton.removeLoad(false)
                Toast.makeText(
                    view.context,
                    StringHelper.insertString(
                        view.context.getString(R.string.game_room_pending_declined),
                        item.name
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            }

            Analytics.logEvent(
                "GAME_ROOM_DECLINE",
                UltraRoomManager.getGameRoom(item.cid)?.bundle,
                itemView.context
            )
            declineButton.addLoad()
            adapter.requestManager.declineRequest(
                view.context,
                item,
                onRequestSuccess = { onRequestSuccess() },
                onRequestFailure = { errorDomain, errorMessage, errCode ->
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(
                        view.context, errorDomain, errorMessage, errCode
                    )
                    declineButton.removeLoad(true)
                }
            )
        }
    }
}
