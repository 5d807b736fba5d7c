/*
 * Lets the user change a game room's emoji, title, descriptions and color, then save or delete the
 * room. onCreate looks up the room, copies its fields into mEditRoom, and wires the pickers and
 * text fields, which all write into that copy while mGameRoom stays as the baseline. onCheck
 * validates the copy, compares it with the original, and sends it to the current chat room
 * manager's editGameRoom only when something changed. During that call the check icon is swapped
 * for a spinner until the success or failure callback runs. Deletion asks for confirmation in a
 * dialog and then goes through the same manager.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomdetails

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.common.text.BrinetiaEditText
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.emoji.EmojiDialog
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.createTintedDrawable
import com.brinetia.brinetia.game.MuteManager
import com.brinetia.brinetia.gamedetails.gamerooms.ColorsManager
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.imageutils.getLoadSpinner
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.ShrinkableBrinetiaButton

class GameRoomEditActivity : BrinetiaActivity() {
    private var scrollLayout: View? = null
    private var checkButton: ShrinkableConstraintLayout? = null
    private var checkImage: ImageView? = null
    private var checkDrawable: Drawable? = null
    private var spinDrawable: Drawable? = null
    private var spinAnimation: Animation? = null
    /**
     * Original room, used as the comparison baseline in valuesDifferent and as the analytics
     * bundle. Nothing here assigns its fields.
     */
    private var mGameRoom: GameRoom? = null
    /**
     * Working copy that every picker and text watcher writes into. It is the object sent to
     * editGameRoom.
     */
    private var mEditRoom: GameRoom? = null
    override fun onBackPressed() {
        super.onBackPressed()
        // Every exit path in this activity uses this same pair of transition animations, so the
        // screen slides down when it closes.
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_room_edit)

        //back button
        val backbutton = findViewById<View>(R.id.back_arrow_button)
        backbutton.setOnClickListener { onBackPressed() }

        //get reference to data
        val game_room_id = this.intent?.getStringExtra("room_id_arg") ?: ""
        // The live manager is checked first. The serialized "room_arg" extra is read only if no
        // room matches the id, which is an empty string when the extra is absent. If neither
        // source yields a room, the activity finishes before any view is set up.
        mGameRoom = UltraRoomManager.getGameRoom(game_room_id) ?: this.intent.getSerializableExtra("room_arg") as? GameRoom
        if (null == mGameRoom) {
            finish()
            return
        }
        //copy game room for editing
        mEditRoom = GameRoom(mGameRoom?.pid ?: "", mGameRoom?.imageURL ?: "", mGameRoom?.minLevel)
        mEditRoom?.emoji = mGameRoom?.emoji ?: ""
        mEditRoom?.title = mGameRoom?.title ?: ""
        mEditRoom?.shortDescription = mGameRoom?.shortDescription ?: ""
        mEditRoom?.longDescription = mGameRoom?.longDescription ?: ""
        mEditRoom?.color = mGameRoom?.color ?: 0
        mEditRoom?.roomId = mGameRoom?.roomId ?: ""

        //scroll layout
        scrollLayout = findViewById(R.id.edit_scroll_holder)

        //check button for commit changes
        checkButton = findViewById(R.id.edit_button)
        checkImage = findViewById(R.id.edit_image)
        checkDrawable = createDrawable(R.attr.icon_edit_tick)
        // Spinner and animation are built once and reused by every addLoad call. A 1000 ms
        // duration with a linear interpolator gives a steady rotation speed.
        spinDrawable = getLoadSpinner(this, R.attr.colorAccent, 24)
        spinAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate)
        spinAnimation?.duration = 1000
        spinAnimation?.interpolator = LinearInterpolator()

        //listeners
        checkButton?.setOnClickListener {
            // The event is logged on every tap, including taps that then fail validation in
            // onCheck.
            Analytics.logEvent("GAME_ROOM_EDIT", mGameRoom?.bundle, this)
            onCheck() }

        // setUpColorPicker may call onColorChosen, which uses scrollLayout. That is why
        // scrollLayout is assigned above before this call.
        setUpColorPicker()
        setUpEmojiPicker()
        setUpEditTexts()
        setUpDelete()
    }

    override fun onResume() {
        super.onResume()
        val manager = UltraRoomManager.currentGameChatRoomManager
        // When returning to this screen, the activity closes if the current manager has
        // finishCreator set.
        if(null != manager && manager.finishCreator)
            finish()
    }

    private fun setUpColorPicker(){
        //set up initial picker
        val view = ColorsManager.getViewFromColor(mEditRoom?.color ?: 0, this)
        // A null view means the stored color has no matching picker view. In that case no initial
        // selection is drawn, although the color itself stays in mEditRoom.
        if(null != view)
            onColorChosen(mEditRoom?.color ?: 0, view)

        //allow changes
        val colorCount = ColorsManager.totalColors
        // Colors are walked by location index from 0 to totalColors - 1. Null entries are skipped,
        // so their circles get neither a tint nor a click listener.
        for ( i in 0 until colorCount) {
            val color = ColorsManager.getColorByLocation(i)
            if(null != color)
                attachColorItem(color.layoutId, color.holderId,color.getColor(this))
        }
    }

    private fun setUpDelete(){
        val button = findViewById<ShrinkableBrinetiaButton>(R.id.game_room_delete)
        button.setOnClickListener {
            Analytics.logEvent("GAME_ROOM_DELETE", mGameRoom?.bundle, this)
            val dialog = SimpleDialog(this, "GAME_ROOM_DELETE", R.string.game_room_delete_title,
                R.string.game_room_delete_body, R.string.game_room_delete_button, R.string.block_no,
                { view ->
                    Analytics.logEvent("GAME_ROOM_DELETE_CONFIRM", mGameRoom?.bundle, this)
                    // the confirm button of the dialog shows the loading state
                    val button = view as? ShrinkableBrinetiaButton
                    // The spinner is shown only if the dialog's confirm view is a
                    // ShrinkableBrinetiaButton. Otherwise button is null, so neither callback
                    // touches a spinner and the failure callback shows no error dialog.
                    button?.addLoad()
                    // On success the room is muted, the manager's finishChat flag is set, and this
                    // screen closes.
                    val s = {
                        if(null != button && button.isWaiting)
                            button.removeLoad(false)

                        val roomId: String = mGameRoom?.roomId ?: ""
                        MuteManager.muteRoom(roomId, 2)
                        val manager = UltraRoomManager.currentGameChatRoomManager
                        manager?.finishChat = true
                        finish()
                        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
                    }

                    // The parameter s here shadows the success lambda. The error dialog appears
                    // only while the confirm button is still waiting.
                    val f = { s: String, m: String, c: Int ->
                        if(null != button && button.isWaiting) {
                            button.removeLoad(true)
                            BrinetiaErrorDialog.createBrinetiaErrorDialog(button.context, s, m, c)
                        }
                    }
                    val manager = UltraRoomManager.currentGameChatRoomManager
                    // deleteGameRoom is reached only when a current manager exists.
                    manager?.deleteGameRoom(this, mGameRoom, s, f)

                }, null, null, null, 0,false)
            dialog.show()

        }
    }

    private fun setUpEditTexts(){

        //get edit texts
        val titleEdit = findViewById<BrinetiaEditText>(R.id.game_room_title_edit)
        val shortDescriptionEdit =  findViewById<BrinetiaEditText>(R.id.game_room_short_edit)
        val longDescriptionEdit = findViewById<BrinetiaEditText>(R.id.game_room_long_edit)

        // The fields are filled before the watchers are attached, so this initial text goes
        // through no watcher.
        titleEdit.setText(mEditRoom?.title)
        shortDescriptionEdit.setText(mEditRoom?.shortDescription)
        longDescriptionEdit.setText(mEditRoom?.longDescription)
        titleEdit.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(p0: Editable) {}
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                // Each keystroke stores the field's whole current text, so mEditRoom always
                // mirrors what is on screen.
                mEditRoom?.title = p0.toString()
            }
        })
        shortDescriptionEdit.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(p0: Editable) {}
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                mEditRoom?.shortDescription = p0.toString()
            }
        })
        longDescriptionEdit.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(p0: Editable) {}
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                mEditRoom?.longDescription = p0.toString()
            }
        })
    }

    private fun setUpEmojiPicker(){

        val emojiButton =  findViewById<ShrinkableConstraintLayout>(R.id.emoji_button)
        val emojiText = findViewById<TextView>(R.id.emoji_text_view)
        emojiText.text = mEditRoom?.emoji

        emojiButton.setOnClickListener(
            OneTimeClickListener(
                {
                    val dialogFragment = EmojiDialog()
                    // Choosing an emoji updates both the label and the copy, then closes the
                    // dialog.
                    dialogFragment.setOnEmojiClicked { s: String ->
                        emojiText.text = s
                        mEditRoom?.emoji = s
                        dialogFragment.dismiss()
                    }
                    dialogFragment.setActivity(this)
                    val ft = supportFragmentManager.beginTransaction()
                    // The dialog is added through a fragment transaction under the tag
                    // "fragment_dialog".
                    ft.add(dialogFragment, "fragment_dialog")
                    ft.commit()
                }
            )
        )
    }

    private fun onColorChosen(color: Int, colorView: View){
        // Moving focus to the scroll holder takes it away from any text field being edited.
        scrollLayout?.requestFocusFromTouch()
        val colorIV = findViewById<View>(R.id.room_color)
        val check = findViewById<View>(R.id.color_check) as ImageView
        colorIV.setBackgroundColor(color)
        mEditRoom?.color = color
        val params = check.layoutParams as ConstraintLayout.LayoutParams
        // Constraining all four sides to colorView centers the check mark over the chosen circle.
        // For example, choosing the third color moves the mark onto that color's holder view.
        params.topToTop = colorView.id
        params.bottomToBottom = colorView.id
        params.startToStart = colorView.id
        params.endToEnd = colorView.id
        check.layoutParams = params
        check.visibility = View.VISIBLE
    }
    /**
     * layoutResource is the tinted, tappable circle. holderResource is the view the check mark is
     * anchored to when this color is chosen.
     */
    private fun attachColorItem(layoutResource: Int, holderResource: Int, color: Int){
        val holder = findViewById<View>(layoutResource)
        val change = findViewById<View>(holderResource)
        val background = createTintedDrawable(R.drawable.circle_blank, color)
        holder.background = background
        holder.setOnTouchListener { _, _ ->
            scrollLayout?.requestFocusFromTouch()
            // Returning false leaves the touch unconsumed, so the click listener below still
            // fires.
            false
        }
        holder.setOnClickListener {
            onColorChosen(color, change)
        }
    }

    private fun onCheck(){
        // The title is checked before the short description, so only one field is flagged per tap.
        // For example, if both are "", only the title shows the error. A null value or a long
        // description left empty passes. An error on either field stops the save before any
        // network call.
        val titlEditText = if(null != mEditRoom && null != mEditRoom?.title && mEditRoom?.title?.isEmpty() == true)
            findViewById<BrinetiaEditText>(R.id.game_room_title_edit)
        else if(null != mEditRoom && null != mEditRoom?.shortDescription && mEditRoom?.shortDescription?.isEmpty() == true)
            findViewById<BrinetiaEditText>(R.id.game_room_short_edit)
        else null
        if(null != titlEditText){
            titlEditText.error = getString(R.string.error_field_required)
            return
        }

        //check for no change -> finish
        if(!valuesDifferent()) {
            finish()
            overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
            return
        }

        val s = {
            removeLoad()
            finish()
            overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
        }

        val f = { domain: String, message: String, code: Int ->
            removeLoad()
            BrinetiaErrorDialog.createBrinetiaErrorDialog(this, domain, message, code)
        }

        // The spinner starts before the request. Both callbacks call removeLoad, and only the
        // success callback closes the screen.
        addLoad()
        val manager = UltraRoomManager.currentGameChatRoomManager
        manager?.editGameRoom(this, mEditRoom, s, f)
    }

    private fun valuesDifferent(): Boolean{
        // Only emoji, title, both descriptions and color are compared. pid, imageURL, minLevel and
        // roomId are not. Typing a new title and then restoring the original text counts as no
        // change.
        return !(mEditRoom?.emoji == mGameRoom?.emoji &&
                mEditRoom?.title == mGameRoom?.title &&
                mEditRoom?.shortDescription == mGameRoom?.shortDescription &&
                mEditRoom?.longDescription == mGameRoom?.longDescription &&
                mEditRoom?.color == mGameRoom?.color)
    }

    private fun addLoad(){
        checkImage?.setImageDrawable(spinDrawable)
        checkImage?.startAnimation(spinAnimation)
        checkImage?.isClickable = false
        // Disabling the button while loading keeps a second tap from sending another edit before a
        // callback arrives.
        checkButton?.isEnabled = false
    }

    private fun removeLoad(){
        checkImage?.isClickable = true
        checkButton?.isEnabled = true
        // Clearing the animation stops the rotation before the tick icon is restored.
        checkImage?.animation = null
        checkImage?.setImageDrawable(checkDrawable)
    }


}
