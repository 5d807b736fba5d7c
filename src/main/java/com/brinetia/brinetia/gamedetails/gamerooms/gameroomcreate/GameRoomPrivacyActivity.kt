/*
 * Lets the user mark the room being built in UltraRoomManager.currentGameChatRoomManager's
 * creatorRoom as open or private, then submits it for creation. Tapping either option calls
 * setPrivacy, which highlights the chosen outline, writes the value into creatorRoom and unlocks
 * the next button, which starts disabled. Tapping next shows a spinner, logs an analytics event
 * with the room's bundle and calls createGameRoom with success and failure callbacks. On success
 * it subscribes to the new room's topic, sets finishCreator and closes with a slide-to-bottom
 * animation.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomcreate

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.extensions.getResourceId
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.notifications.FirebaseTopicManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.ShrinkableBrinetiaButton

class GameRoomPrivacyActivity : BrinetiaActivity()
{

    /**
     * A value other than 0 or 1 matches neither branch and leaves both backgrounds as they were,
     * but it is still stored and still enables the next button.
     */
    private fun setPrivacy(privacy:Int)
    {
        val openButton = findViewById<ShrinkableConstraintLayout>(R.id.privacy_open)
        val privateButton = findViewById<ShrinkableConstraintLayout>(R.id.privacy_private)
        val nextButton = findViewById<TextView>(R.id.next_button)
        when (privacy)
        {
            0 -> // open
            {
                openButton.setBackgroundResource(getResourceId(this, R.attr.outline_round_accent))
                privateButton.setBackgroundResource(getResourceId(this, R.attr.outline_round_grey))
            }
            1 -> // private
            {
                openButton.setBackgroundResource(getResourceId(this, R.attr.outline_round_grey))
                privateButton.setBackgroundResource(getResourceId(this, R.attr.outline_round_accent))
            }
        }
        // The safe calls mean that with no manager or no creatorRoom the choice is not saved, yet
        // the highlight and the button still change.
        UltraRoomManager.currentGameChatRoomManager?.creatorRoom?.privacy = privacy
        // This is the only place that enables the next button, so a room can't be submitted until
        // a privacy has been picked.
        nextButton.setTextColor(getAttrColor(this, R.attr.colorAccent))
        nextButton.isClickable = true
        nextButton.isEnabled = true
    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_room_create_privacy)
        val backButton = findViewById<View>(R.id.back_arrow_button)
        backButton.setOnClickListener { onBackPressed() }

        val openButton = findViewById<ShrinkableConstraintLayout>(R.id.privacy_open)
        openButton.setOnClickListener{
            setPrivacy(0)
        }

        val privateButton = findViewById<ShrinkableConstraintLayout>(R.id.privacy_private)
        privateButton.setOnClickListener{
            setPrivacy(1)
        }

        val nextButton = findViewById<ShrinkableBrinetiaButton>(R.id.next_button)
        val nextStr= this.getString(R.string.create_button)
        nextButton.mainString = nextStr
        nextButton.setSpinnerColor(R.attr.colorAccent)
        nextButton.setSpinnerSize(24)
        nextButton.setSpinnerMargins(22, 22)
        // Disabled here and enabled only by setPrivacy.
        nextButton.isClickable = false
        nextButton.isEnabled = false
        nextButton.setOnClickListener {

            val success: (GameRoom) -> Unit = { roomInfo ->

                if (nextButton.isWaiting){
                    nextButton.removeLoad(false)
                }
                FirebaseTopicManager.subscribe(roomInfo.roomId, 2)
                UltraRoomManager.currentGameChatRoomManager?.finishCreator = true
                finish()
                overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
            }

            val fail: (String, String, Int) -> Unit = { domain, codeString, actionLink ->
                if (nextButton.isWaiting){
                    nextButton.removeLoad(true)
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(this, domain, codeString, actionLink)
                }
            }
            // The spinner starts before the request, so isWaiting is true when either callback
            // runs.
            nextButton.addLoad()

            Analytics
                .logEvent("GAME_ROOM_PRIVACY_CREATE", UltraRoomManager.currentGameChatRoomManager?.creatorRoom?.bundle, this)
            UltraRoomManager.currentGameChatRoomManager?.createGameRoom(this, success, fail)
        }

        // A missing manager, room or privacy falls back to -1 and nothing is preselected; a stored
        // 1, for example, highlights private and enables next on reopening.
        val currentPrivacy = UltraRoomManager.currentGameChatRoomManager?.creatorRoom?.privacy ?: -1
        if (currentPrivacy >= 0)
        {
            setPrivacy(currentPrivacy)
        }
    }
}
