/*
 * Base view holder for chat messages that draws a row of emoji reaction chips under the message
 * and turns taps on them into reaction events. onBind stores the message and rebuilds the flexbox
 * from its reactions. While there are 1 to 17 reactions it also adds a trailing add-reaction
 * shortcut chip. incrementReaction and decrementReaction then edit the chips in place for live
 * updates, with no full rebind. Every user action leaves through the onEvent callback with an
 * action name, the message uid and unix time, the emoji, and a flag set for taps on an existing
 * chip. A press on the message background highlights it and schedules the options sheet, and a
 * release or cancel undoes both.
 */
package com.brinetia.brinetia.chat.chattiles

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.chat.Reaction
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.sheets.ChatOptionsSheet
import com.brinetia.brinetia.sheets.EmojiSelectorSheet
import com.brinetia.brinetia.sheets.UsersReactedSheet
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.views.InterceptConstraintLayout
import com.brinetia.brinetia.views.ShrinkableConstraintLayout

abstract class ReactionableMessageHolder(
    val view: View,
    protected val onEvent: ((action: String, messageId: String, messageTimestamp: Long, reaction: String, isReaction: Boolean) -> Unit)
) : RecyclerView.ViewHolder(view), ChatHolder {

    /**
     * Touch events on this layout drive the press highlight and the delayed options sheet.
     * Subclasses also use its context.
     */
    protected val backgroundView: InterceptConstraintLayout = view.findViewById(R.id.background)
    private val reactionsView: FlexboxLayout = view.findViewById(R.id.reactions_flex)
    /**
     * Only onBind sets this, and every reaction method returns early while it is null.
     */
    protected var mMessage: ChatMessage? = null

    companion object {
        /**
         * This is the highest count shown as digits. A chip at 99 switches to the
         * past_max_reactions string on its next increment.
         */
        const val MAX_REACTIONS = 99
    }

    init {
        // The listener sees touches dispatched to the background, so the highlight and the pending
        // sheet follow the press from down to up.
        backgroundView.setDispatchTouchEventListener { motionEvent: MotionEvent ->
            when (motionEvent.action) {
                // When a press starts, the row is highlighted and the options sheet is scheduled.
                // The sheet appears only if no UP or CANCEL arrives before the delay ends.
                MotionEvent.ACTION_DOWN -> {
                    backgroundView.context?.let { context: Context ->
                        backgroundView.setBackgroundColor(
                            context.getAttrColor(R.attr.colorBackground)
                        )
                    }
                    // mMessage is read when an emoji is picked, so the sheet reports the message
                    // bound at that moment. It sends isReaction false.
                    val onAddReaction: (String) -> Unit = { emoji: String ->
                        mMessage?.let { message: ChatMessage ->
                            onEvent("on_add_reaction",
                                message.uid, message.unix,
                                emoji, false
                            )
                        }
                    }
                    mMessage.let {
                        ChatOptionsSheet.showAfterDelay(
                            view, it,
                            onAddReaction
                        )
                    }
                }

                // A release or cancel aborts a sheet still waiting to show and restores the
                // resting colour, so a short tap never opens the sheet.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    ChatOptionsSheet.cancelShow()
                    backgroundView.context?.let { context: Context ->
                        backgroundView.setBackgroundColor(
                            context.getAttrColor(R.attr.colorBackgroundDark)
                        )
                    }
                }
            }
        }
    }

    /**
     * Appends the shortcut chip, which uses the same item_reaction layout with emoji and count
     * hidden. addReactionToView recognises the shortcut by that hidden emoji.
     */
    private fun addReactionShortcutToView(inflater: LayoutInflater) {
        val message: ChatMessage = mMessage ?: return
        val reactionView: View = inflater.inflate(R.layout.item_reaction, null, false)
        val container: ViewGroup = reactionsView
        val emoji: TextView = reactionView.findViewById(R.id.reaction_emoji)
        val count: TextView = reactionView.findViewById(R.id.reaction_count)
        val shortcut: ImageView = reactionView.findViewById(R.id.add_reaction)

        emoji.visibility = View.GONE
        count.visibility = View.GONE
        shortcut.visibility = View.VISIBLE

        val clickable: ShrinkableConstraintLayout = reactionView.findViewById(R.id.reaction_button)
        // Only a BrinetiaActivity that is not finishing can host the sheet; any other context
        // makes the tap do nothing.
        clickable.setOnClickListener {
            val context = view.context
            val currentActivity =
                if (context is BrinetiaActivity) context
                else return@setOnClickListener
            if (currentActivity.isFinishing) return@setOnClickListener
            val emojiSelectorSheet = EmojiSelectorSheet()
            // Each picked emoji sends one on_add_reaction with isReaction false and then closes
            // the sheet.
            emojiSelectorSheet.withEmojiClick { emoteText ->
                onEvent(
                    "on_add_reaction", message.uid, message.unix,
                    emoteText, false
                )
                emojiSelectorSheet.dismiss()
            }
            emojiSelectorSheet.show(currentActivity)
        }
        container.addView(reactionView)
    }

    /**
     * Builds one chip for a reaction. The message and userReacted are captured when the chip is
     * built, which is why incrementReaction and decrementReaction replace the click listener when
     * the user's own reaction changes.
     */
    private fun addReactionToView(inflater: LayoutInflater, reaction: Reaction) {
        val message: ChatMessage = mMessage ?: return
        val reactionView: View = inflater.inflate(R.layout.item_reaction, null, false)
        val container: ViewGroup = reactionsView
        val emoji: TextView = reactionView.findViewById(R.id.reaction_emoji)
        val count: TextView = reactionView.findViewById(R.id.reaction_count)
        emoji.text = reaction.emoji
        // Counts up to 99 show as digits, and 100 or more show past_max_reactions.
        count.text =
            if (reaction.count < 100) reaction.count.toString()
            else view.context.getString(R.string.past_max_reactions)

        // The view is inflated fresh on each call, so only the reacted colour needs setting and no
        // reset is needed.
        if (reaction.userReacted) {
            count.setTextColor(
                view.context.getAttrColor(
                    R.attr.reactionReacted
                )
            )
        }

        val clickable: ShrinkableConstraintLayout = reactionView.findViewById(R.id.reaction_button)
        // A tap toggles the user's reaction: it removes the reaction if they reacted and adds it
        // otherwise.
        clickable.setOnClickListener {
            val event = if (reaction.userReacted) "on_remove_reaction" else "on_add_reaction"
            onEvent(event, message.uid, message.unix, reaction.emoji, true)
        }

        // This cancels any options sheet scheduled by the background press, so the reacted-users
        // sheet opens alone. Returning true consumes the long press even when the context is not a
        // BrinetiaActivity and no sheet is shown.
        clickable.setOnLongClickListener {
            ChatOptionsSheet.cancelShow()
            val context = view.context
            val activity = if (context is BrinetiaActivity) context else null
            if (activity != null) {
                UsersReactedSheet(
                    message.cid, message.unix,
                    message.uid, reaction, message.conversationType
                )
                    .show(activity)
            }
            true
        }

        // Insert ahead of the trailing add-reaction shortcut, if there is one
        val last: View? = container.getChildAt(container.childCount - 1)
        // Example: with children [smile, thumbs, shortcut], the last child's emoji is GONE, so the
        // new chip goes at index 2, before the shortcut. With no shortcut, or an empty container
        // where last is null, the chip is appended at -1.
        container.addView(
            reactionView,
            if (last?.findViewById<TextView>(R.id.reaction_emoji)?.visibility != View.GONE) -1
            else container.childCount - 1
        )
    }

    /**
     * Identifies the bound message by uid plus unix time, so callers can find the holder to
     * update.
     */
    fun containsMessage(puid: String, msgTime: Long): Boolean {
        return mMessage?.let { it.uid == puid && it.unix == msgTime } ?: false
    }

    /**
     * Synchronized on the holder, so increment and decrement calls on one holder cannot interleave
     * their edits to the chip row.
     */
    @Synchronized
    fun decrementReaction(reaction: Reaction, fromUser: Boolean = false) {
        val message: ChatMessage = mMessage ?: return
        val emote = reaction.emoji

        // Only the first chip whose displayed emoji equals the reaction's is changed, and then the
        // method returns. If no chip matches, nothing changes.
        for (i in 0 until reactionsView.childCount) {
            val child = reactionsView.getChildAt(i)
            val emoji = child?.findViewById<TextView>(R.id.reaction_emoji)
            if (emoji?.text == emote) {
                val count = child.findViewById<TextView>(R.id.reaction_count)
                // A reaction now at exactly 99 sets the chip to the digits 99. Counts above 99
                // leave the text as it is.
                if (reaction.count == MAX_REACTIONS) {
                    count.text = MAX_REACTIONS.toString()
                } else if (reaction.count < MAX_REACTIONS) {
                    // Below 99, the chip's own displayed number is lowered, so 3 becomes 2. At 1
                    // or less, the chip is removed instead.
                    val value = count.text.toString().toInt()
                    if (value <= 1) {
                        reactionsView.removeView(child)
                        // If one child is left, it is the shortcut, so it is removed too and the
                        // row becomes empty. When message.reactions has 17 entries, the shortcut
                        // is appended again, matching onBind's 1 to 17 rule.
                        if (reactionsView.childCount == 1) {
                            reactionsView.removeViewAt(0)
                        } else if (message.reactions.size == 17) {
                            val inflater =
                                view.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                            addReactionShortcutToView(inflater)
                        }
                    } else {
                        count.text = (value - 1).toString()
                    }
                }
                // For the user's own removal, the chip turns to the not-reacted colour, and its
                // next tap adds the reaction instead of removing it.
                if (fromUser) {
                    count.setTextColor(
                        view.context.getAttrColor(
                            R.attr.reactionNotReacted
                        )
                    )
                    val clickable: ShrinkableConstraintLayout = child.findViewById(R.id.reaction_button)
                    clickable.setOnClickListener {
                        onEvent(
                            "on_add_reaction", message.uid, message.unix,
                            emote, true
                        )
                    }
                }
                return
            }
        }
    }

    /**
     * Updates the count of an existing chip, or creates a new chip when no chip shows this emoji.
     */
    @Synchronized
    fun incrementReaction(reaction: Reaction, fromUser: Boolean = false) {
        val message: ChatMessage = mMessage ?: return
        val emote = reaction.emoji

        for (i in 0 until reactionsView.childCount) {
            val child = reactionsView.getChildAt(i)
            val emoji = child?.findViewById<TextView>(R.id.reaction_emoji)
            if (emoji?.text == emote) {
                val count = child.findViewById<TextView>(R.id.reaction_count)
                val pastMaxText = view.context.getString(
                    R.string.past_max_reactions
                )
                // Once a chip shows past_max_reactions it stays there. Otherwise 5 becomes 6, and
                // 99 becomes the past-max text.
                if (count.text != pastMaxText) {
                    count.text = count.text.toString().toInt()
                        .let { number: Int ->
                            if (number == MAX_REACTIONS) pastMaxText
                            else (number + 1).toString()
                        }
                }
                // For the user's own reaction, the chip takes the reacted colour, and its next tap
                // removes the reaction.
                if (fromUser) {
                    count.setTextColor(
                        view.context.getAttrColor(
                            R.attr.reactionReacted
                        )
                    )
                    val clickable = child.findViewById<ShrinkableConstraintLayout>(R.id.reaction_button)
                    clickable.setOnClickListener {
                        onEvent(
                            "on_remove_reaction", message.uid, message.unix,
                            emote, true
                        )
                    }
                }
                return
            }
        }

        // A full row drops the add-reaction shortcut at its end
        if (reactionsView.childCount == 18) {
            reactionsView.removeViewAt(17)
        }
        val inflater = view.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // When message.reactions has size 1, the shortcut is added first. The new chip is then
        // inserted ahead of it, giving [new, shortcut].
        if (message.reactions.size == 1) {
            addReactionShortcutToView(inflater)
        }
        addReactionToView(inflater, reaction)
    }

    /**
     * The row is rebuilt from scratch on each bind. The message is stored even when it is null or
     * the reactions feature is off, but in those cases the row is not touched.
     */
    override fun onBind(message: ChatMessage?) {
        mMessage = message
        if (message == null || !FeatureManager.checkEnabled("reactions")) {
            return
        }
        reactionsView.removeAllViews()
        val inflater = view.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val reactions = message.reactions
        for (reaction in reactions) {
            addReactionToView(inflater, reaction)
        }
        // With 18 or more reactions no shortcut is shown, which is the full-row case that
        // incrementReaction and decrementReaction keep up.
        if (reactions.size in 1..17) {
            addReactionShortcutToView(inflater)
        }
    }
}
