/*
 * Runs the consent step of room creation and works on the draft room held in
 * UltraRoomManager.currentGameChatRoomManager.creatorRoom. onCreate inflates the layout, then
 * setUpButton chooses between the accept button and a text saying why the user can't continue, and
 * setUpText makes the terms phrase in the subtitle tappable. Accepting logs an analytics event and
 * opens GameRoomNameActivity. onResume closes the screen whenever the shared manager's
 * finishCreator flag is true.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomcreate

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.more.WebActivity
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.StringInterpolator
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.views.pressableviews.PressableButton

class GameRoomAcceptActivity : BrinetiaActivity() {
    private fun setUpButton() {
        val room = UltraRoomManager.currentGameChatRoomManager?.creatorRoom
        val eligibility = room?.userEligibility
        val acceptButton = findViewById<PressableButton>(R.id.game_room_accept_button)
        val cantButton = findViewById<TextView>(R.id.game_room_cant_button)

        // The privacy check comes first and returns early, so for an only-me user neither
        // eligibility nor level is tested and no click listener is attached.
        if (UserManager.localUser()?.isOnlyMeUser() == true) {
            cantButton.text = getString(R.string.game_room_unavailable_privacy)
            cantButton.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the
            // surrounding views don't shift.
            acceptButton.visibility = View.INVISIBLE
            return
        }

        val game = GameManager.getInstance().getGame(room?.pid ?: "")
        // Either an eligibility of 4 or a reached minimum level unlocks the button; with a null
        // room both tests fail and the else branch runs.
        if (eligibility == 4 || room?.minimumLevelReached(game) == true) {
            cantButton.visibility = View.GONE
            acceptButton.visibility = View.VISIBLE
        } else {
            cantButton.visibility = View.VISIBLE
            acceptButton.visibility = View.INVISIBLE

            // Inserts the required level into the message, e.g. minLevel 10 gives "10"; with no
            // room it shows 0.
            cantButton.text = StringHelper.insertString(
                StringInterpolator.getString(this, R.string.game_room_reach_level_create),
                (room?.minLevel ?: 0).toString()
            )
        }

        // The listener is attached in both branches, but while the button is INVISIBLE it gets no
        // touches.
        acceptButton.setOnClickListener {
            Analytics.logEvent("GAME_ROOM_ACCEPT_AND_CONTINUE", room?.bundle, this@GameRoomAcceptActivity)
            startActivity(Intent(this, GameRoomNameActivity::class.java))
            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        }
    }

    private fun setUpText() {

        // Tapping the terms phrase opens WebActivity with the terms URL passed under this extra
        // key.
        val clickableSpanTOS = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@GameRoomAcceptActivity, WebActivity::class.java)
                    .putExtra(
                        "com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE",
                        getString(R.string.terms_url)
                    )
                startActivity(intent)
            }
        }

        val subtitle = findViewById<TextView>(R.id.game_room_create_subtitle)
        subtitle.text = StringHelper.insertColoredStrings(
            subtitle.context,
            subtitle.context.getString(R.string.game_room_create_subtitle),
            listOf(
                subtitle.context.getString(R.string.game_room_tos)
            ),
            listOf(
                clickableSpanTOS
            ),
            R.attr.colorAccent,
            false
        )
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
        subtitle.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_room_create_accept)
        setUpButton()
        setUpText()

        val backButton = findViewById<View>(R.id.back_arrow_button)
        backButton.setOnClickListener {
            onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        val manager = UltraRoomManager.currentGameChatRoomManager
        if (manager?.finishCreator == true)
            finish()
    }
}
