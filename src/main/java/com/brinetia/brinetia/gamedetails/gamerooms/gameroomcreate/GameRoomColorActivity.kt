/*
 * Lets the user pick a color for the draft creatorRoom. onCreate shows the room's emoji as a
 * preview, disables Next, selects the stored color again if one matches a swatch, then
 * setUpColorPicker tints and binds a circle for each ColorsManager entry. Every tap goes through
 * onColorChosen, which writes the color to creatorRoom, repaints the preview, moves the check mark
 * onto the tapped swatch and enables Next, which opens GameRoomPrivacyActivity. onResume finishes
 * the screen once finishCreator is true.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomcreate

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.extensions.createTintedDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.gamedetails.gamerooms.ColorsManager
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager

class GameRoomColorActivity : BrinetiaActivity() {

    /**
     * colorHolderId is the tappable circle; colorCheckHolderId is the view the check mark is
     * centered on when this color is picked.
     */
    private fun attachColorItem(colorHolderId: Int, colorCheckHolderId: Int, color: Int) {
        val colorHolder = findViewById<View>(colorHolderId)
        val colorCheckHolder = findViewById<View>(colorCheckHolderId)

        colorHolder.background =
            this.createTintedDrawable(R.drawable.circle_blank, color)

        colorHolder.setOnClickListener {
            onColorChosen(color, colorCheckHolder)
        }
    }

    /**
     * Callable from a tap or from onCreate's restore; in both cases it leaves the cache, preview,
     * check mark and Next button agreeing with each other.
     */
    private fun onColorChosen(colorChosen: Int, colorHolder: View) {
        val nextButton = findViewById<TextView>(R.id.next_button)
        val colorPreview = findViewById<View>(R.id.room_color)
        val colorCheck = findViewById<ImageView>(R.id.color_check)

        // Update Cache
        UltraRoomManager.currentGameChatRoomManager?.creatorRoom?.color = colorChosen

        // Update color preview
        colorPreview.setBackgroundColor(colorChosen)

        // Constraining all four edges to the swatch centers the check over it; setting
        // layoutParams again on 157 makes the view apply the change.
        val constraintParam = colorCheck.layoutParams as ConstraintLayout.LayoutParams
        constraintParam.apply {
            topToTop = colorHolder.id
            bottomToBottom = colorHolder.id
            startToStart = colorHolder.id
            endToEnd = colorHolder.id
        }
        colorCheck.layoutParams = constraintParam
        colorCheck.visibility = View.VISIBLE

        // Next only gets the accent color and becomes usable once a color is chosen.
        nextButton.setTextColor(this.getAttrColor(R.attr.colorAccent))
        nextButton.isClickable = true
        nextButton.isEnabled = true
    }

    /**
     * Walks positions 0 until totalColors; a null color skips that position through
     * return@forEach, which works like continue.
     */
    private fun setUpColorPicker() {

        (0 until ColorsManager.totalColors)
            .forEach {
                val color = ColorsManager.getColorByLocation(it)
                attachColorItem(
                    color?.layoutId ?: return@forEach,
                    color.holderId,
                    color.getColor(this)
                )
            }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back plays the reverse of the forward slide.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_room_create_color)

        val backButton = findViewById<View>(R.id.back_arrow_button)
        backButton.setOnClickListener {
            onBackPressed()
        }

        val preview = findViewById<TextView>(R.id.emoji_text_view)
        val emojiPreview = UltraRoomManager.currentGameChatRoomManager?.creatorRoom?.emoji ?: ""

        preview.text = emojiPreview

        val nextButton = findViewById<TextView>(R.id.next_button)
        // Next stays disabled until onColorChosen runs, so the flow can't go on without a color.
        nextButton.isClickable = false
        nextButton.isEnabled = false
        nextButton.setOnClickListener {
            Analytics.logEvent(
                "GAME_ROOM_COLOR_NEXT",
                UltraRoomManager.currentGameChatRoomManager?.creatorRoom?.bundle,
                this@GameRoomColorActivity
            )
            startActivity(Intent(this, GameRoomPrivacyActivity::class.java))
            overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        }

        // A room with no color falls back to 0; if getViewFromColor finds no swatch, nothing is
        // selected and Next stays disabled.
        val currentColor = UltraRoomManager.currentGameChatRoomManager?.creatorRoom?.color ?: 0
        val view = ColorsManager.getViewFromColor(currentColor, this)
        if (view != null)
            onColorChosen(currentColor, view)

        this.setUpColorPicker()
    }

    override fun onResume() {
        super.onResume()
        val manager = UltraRoomManager.currentGameChatRoomManager
        if (manager?.finishCreator == true)
            finish()
    }
}
