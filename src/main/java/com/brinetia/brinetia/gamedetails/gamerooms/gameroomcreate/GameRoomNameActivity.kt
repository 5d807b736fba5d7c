/*
 * Collects the room title and short description, prefilled from the shared creatorRoom of
 * UltraRoomManager. checkEditTexts is the single place that sets the Next button's state; it runs
 * once at setup and again on each change to either field. Both values are written back to
 * creatorRoom only when Next is pressed, which then opens GameRoomDescriptionActivity, so going
 * back leaves the stored values as they were. onResume closes the screen once finishCreator is
 * set.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomcreate

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.fontviews.BrinetiaEditCountText
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager

class GameRoomNameActivity : BrinetiaActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_room_create_name)

        // Set up
        val btnBack: View = findViewById(R.id.back_arrow_button)
        btnBack.setOnClickListener { onBackPressed() }
        setUpEditTexts()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    private fun setUpEditTexts() {
        val editGameRoomName: BrinetiaEditCountText = findViewById(R.id.game_room_name_edit)
        val editGameRoomDesc: BrinetiaEditCountText = findViewById(R.id.game_room_desc_edit)
        val btnNext: TextView = findViewById(R.id.next_button)
        val roomManager = UltraRoomManager
        // Prefilling from creatorRoom brings back saved values when the user returns from a later
        // step; with no room both fields start empty.
        val title = roomManager.currentGameChatRoomManager?.creatorRoom?.title ?: ""
        editGameRoomName.text = title
        val description = roomManager.currentGameChatRoomManager?.creatorRoom?.shortDescription ?: ""
        editGameRoomDesc.text = description
        // Runs before the listeners are attached so the button's first state matches the prefilled
        // text.
        checkEditTexts(
            editGameRoomName, editGameRoomDesc,
            btnNext
        )
        // Each keystroke in either field calls the check again, so the button can switch on and
        // off while typing.
        editGameRoomName.textChangeListener = {
            checkEditTexts(
                editGameRoomName,
                editGameRoomDesc,
                btnNext
            )
        }
        editGameRoomDesc.textChangeListener = {
            checkEditTexts(
                editGameRoomName,
                editGameRoomDesc,
                btnNext
            )
        }

        btnNext.setOnClickListener {
            val bundle = roomManager.currentGameChatRoomManager?.creatorRoom?.bundle
            Analytics.logEvent("GAME_ROOM_NAME_NEXT", bundle, this@GameRoomNameActivity)
            // This is the only place the fields reach creatorRoom; if it is null, the edits are
            // dropped without error.
            roomManager.currentGameChatRoomManager?.creatorRoom?.title = editGameRoomName.text
            roomManager.currentGameChatRoomManager?.creatorRoom?.shortDescription = editGameRoomDesc.text
            startActivity(Intent(this, GameRoomDescriptionActivity::class.java))
            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        }
    }

    private fun checkEditTexts(
        editGameRoomName: BrinetiaEditCountText,
        editGameRoomDesc: BrinetiaEditCountText,
        btnNext: TextView
    ) {
        // For example, title "Raid" with an empty description fails this check, so Next stays grey
        // and disabled.
        if (editGameRoomName.text.isNotEmpty() && editGameRoomDesc.text.isNotEmpty()) {
            btnNext.setTextColor(getAttrColor(R.attr.colorAccent))
            btnNext.isClickable = true
            btnNext.isEnabled = true
        } else {
            // The grey color is set here because the button can go back to disabled after having
            // been enabled.
            btnNext.setTextColor(getAttrColor(R.attr.colorGreyButtonText))
            btnNext.isClickable = false
            btnNext.isEnabled = false
        }
    }

    override fun onResume() {
        super.onResume()

        // Close once the room creator flow has been marked finished
        val finishEarly = UltraRoomManager.currentGameChatRoomManager?.finishCreator == true
        // A null manager makes the comparison false, so the screen only closes when the flag is
        // really true.
        if (finishEarly) {
            finish()
        }
    }
}
