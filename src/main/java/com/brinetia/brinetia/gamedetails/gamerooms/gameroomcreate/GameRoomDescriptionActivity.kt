/*
 * Edits the draft room's long description. setUpEditTexts fills the input from
 * creatorRoom.longDescription, and Next logs an event, copies the text back to creatorRoom and
 * opens GameRoomEmojiActivity. onResume finishes the screen when the shared manager's
 * finishCreator flag is true.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomcreate

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.brinetia.common.text.BrinetiaEditText
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager

class GameRoomDescriptionActivity : BrinetiaActivity() {

    private fun setUpEditTexts() {
        val descInput = findViewById<BrinetiaEditText>(R.id.game_room_desc_edit)
        val nextButton = findViewById<TextView>(R.id.next_button)

        val currentRoom = UltraRoomManager.currentGameChatRoomManager?.creatorRoom
        descInput.setText(currentRoom?.longDescription ?: "")

        nextButton.setOnClickListener {
            // The event's bundle is read before longDescription is updated below.
            Analytics.logEvent(
                "GAME_ROOM_LONG_NEXT",
                UltraRoomManager.currentGameChatRoomManager?.creatorRoom?.bundle,
                this@GameRoomDescriptionActivity
            )
            // Text is saved only on Next, so going back drops the edits; null text is stored as an
            // empty string, and with no room the save is skipped but navigation still happens.
            UltraRoomManager.currentGameChatRoomManager?.creatorRoom?.apply {
                longDescription = descInput.text?.toString() ?: ""
            }
            startActivity(Intent(this, GameRoomEmojiActivity::class.java))
            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back plays the reverse of the forward slide.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_room_create_long)

        val backButton = findViewById<View>(R.id.back_arrow_button)
        backButton.setOnClickListener {
            onBackPressed()
        }

        this.setUpEditTexts()
    }

    override fun onResume() {
        super.onResume()
        val manager = UltraRoomManager.currentGameChatRoomManager
        if (manager?.finishCreator == true)
            finish()
    }
}
