/*
 * Lets the user choose an emoji for the room being created and keeps it on the shared creatorRoom
 * of UltraRoomManager.currentGameChatRoomManager. The emoji comes back through an EmojiDialog
 * callback, which updates the view and the shared room and enables Next. Next logs an analytics
 * event and opens GameRoomColorActivity. onResume closes the screen once the creator flow's
 * finishCreator flag is set.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomcreate

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.emoji.EmojiDialog
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.views.ShrinkableConstraintLayout

class GameRoomEmojiActivity: BrinetiaActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_room_create_emoji)

        // Set up
        val btnBack: View = findViewById(R.id.back_arrow_button)
        // The arrow reuses onBackPressed so the back key and the arrow both get the reverse slide
        // animation.
        btnBack.setOnClickListener { onBackPressed() }
        setUpEmojiPopup()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Uses the mirror of the forward transition pair, so going back slides the opposite way.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    private fun setUpEmojiPopup() {
        val btnEmoji: ShrinkableConstraintLayout = findViewById(R.id.emoji_button)
        val txtEmoji: TextView = findViewById(R.id.emoji_text_view)
        val imgEmoji: ImageView = findViewById(R.id.plus_view)
        // Falls back to an empty string when there is no manager or creatorRoom, which leaves Next
        // disabled below; an emoji chosen earlier is shown again here.
        val emoji = UltraRoomManager.currentGameChatRoomManager?.creatorRoom?.emoji ?: ""

        txtEmoji.text = emoji
        val btnNext: TextView = findViewById(R.id.next_button)
        if (txtEmoji.text.isNotEmpty()) {
            imgEmoji.visibility = View.GONE
            btnNext.setTextColor(getAttrColor(R.attr.colorAccent))
            btnNext.isClickable = true
            btnNext.isEnabled = true
        }
        else {
            btnNext.isClickable = false
            btnNext.isEnabled = false
        }

        btnNext.setOnClickListener {
            val bundle = UltraRoomManager.currentGameChatRoomManager?.creatorRoom?.bundle
            Analytics.logEvent("GAME_ROOM_EMOJI_NEXT", bundle, this)
            startActivity(Intent(this, GameRoomColorActivity::class.java))
            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        }

        btnEmoji.setOnClickListener(OneTimeClickListener {
            // Open emoji selector
            val dialog = EmojiDialog()
            // Both the view and the shared room get the emoji, so the choice survives returning to
            // this screen; if creatorRoom is null only the view changes, yet Next is still
            // enabled.
            dialog.setOnEmojiClicked { emoji1 ->
                txtEmoji.text = emoji1
                UltraRoomManager.currentGameChatRoomManager?.creatorRoom?.emoji = emoji1
                imgEmoji.visibility = View.GONE

                btnNext.setTextColor(getAttrColor(R.attr.colorAccent))
                btnNext.isClickable = true
                btnNext.isEnabled = true

                dialog.dismiss()
            }
            dialog.setActivity(this@GameRoomEmojiActivity)
            // The dialog is attached as a fragment through a transaction, and commit runs it
            // asynchronously rather than at once.
            val ft = supportFragmentManager.beginTransaction()
            ft.add(dialog, "fragment_dialog")
            ft.commit()
        })
    }

    override fun onResume() {
        super.onResume()

        // Close once the room creator flow has been marked finished
        val finishEarly = UltraRoomManager.currentGameChatRoomManager?.finishCreator == true
        if (finishEarly) {
            finish()
        }
    }
}
