/*
 * Shows a bottom sheet of actions for one chat message after a long press: a preview of the
 * message sits above a vertical list of options. The companion's showAfterDelay posts the opening
 * on a shared handler after the system long-press timeout, and cancelShow withdraws that post.
 * Both paths run the same background-colour callback. Before the sheet is shown, it must receive
 * its message and activity through the chained with* calls, because onViewCreated and every option
 * tap read them. getChatOptionsList chooses the option keys, and ChatOptionsHolder turns each key
 * into an icon, a label and an action. The static optionsSheetOpen flag is raised just before show
 * and lowered in onDestroy.
 */
package com.brinetia.brinetia.sheets

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.chat.chattiles.ChatMessageHolder
import com.brinetia.brinetia.chat.chatviews.BrinetiaGifView
import com.brinetia.brinetia.chat.dialogs.BlockUserDialog
import com.brinetia.brinetia.chat.dialogs.ReportDialog
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.extensions.copyTextToClipboard
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.profile.Profile
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.Keyboard
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.ShrinkableBrinetiaButton
import com.brinetia.brinetia.views.recyclerviews.BrinetiaAdapter
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class ChatOptionsSheet: GenericBottomSheet() {
    override val layout: Int = R.layout.bottom_sheet_chat_options
    /**
     * Main-thread handler passed to ChatMessageHolder.setOnlineStatus for the preview's online
     * dot.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var currentActivity: BrinetiaActivity
    private lateinit var message: ChatMessage
    /**
     * Stays null unless withOnReactionAdd gets a non-null lambda, in which case picking an emoji
     * does nothing.
     */
    private var onReactionAdd: ((emoji: String) -> Unit)? = null

    companion object {
        /**
         * Label passed to copyTextToClipboard along with the copied message text.
         */
        private const val BRINETIA_COPY = "brinetia"

        /**
         * Keys stored in the options list and matched again in ChatOptionsHolder.onBind, so the
         * two places must use the same strings.
         */
        private const val OPTION_COPY = "copy"
        private const val OPTION_PROFILE = "profile"
        private const val OPTION_REPORT = "report"
        private const val OPTION_BLOCK = "block"
        private const val OPTION_REMOVE = "kick"
        private const val OPTION_DELETE = "delete"
        const val OPTION_ADD_REACTION = "add_reaction"

        /**
         * Kept in the companion, so it is shared by every sheet; a second showAfterDelay
         * overwrites the first one's callback.
         */
        private var callback: (() -> Unit)? = null

        private val mHandler  = Handler()

        /**
         * Only this class can change the flag; code elsewhere can only read it.
         */
        var optionsSheetOpen = false
            private set

        /**
         * Removes every pending post on mHandler so no sheet opens, then runs the background
         * callback once and clears it, so a repeated cancel changes nothing.
         */
        fun cancelShow() {
            mHandler.removeCallbacksAndMessages(null)
            callback?.invoke()
            callback = null
        }

        /**
         * Meant to be called on touch-down. If the long-press timeout is 500 ms and cancelShow
         * runs at 300 ms, the post is removed and no sheet appears; otherwise the post runs at 500
         * ms.
         */
        fun showAfterDelay(backgroundView: View?, message: ChatMessage?, onReactionAdd: ((emoji: String) -> Unit)? = null) {
            callback = {
                backgroundView?.apply {
                    setBackgroundColor(context.getAttrColor(R.attr.colorBackgroundDark))
                }
            }
            mHandler.postDelayed({
                // The callback is not cleared here, so a later cancelShow runs it a second time.
                callback?.invoke()
                // If the view's context is not a BrinetiaActivity, only the background change
                // happens.
                val activity = backgroundView?.context as? BrinetiaActivity
                activity?.apply {
                    if (!isFinishing) {
                        vibrate(activity, 50)
                        // With a null message the phone still vibrates, but no sheet opens and the
                        // flag stays false.
                        message?.apply {
                            optionsSheetOpen = true
                            Keyboard.hideKeyboard(activity)
                            ChatOptionsSheet()
                                .withMessage(this)
                                .withActivity(activity)
                                .withOnReactionAdd(onReactionAdd)
                                .show(activity)
                        }
                    }
                }
            }, ViewConfiguration.getLongPressTimeout().toLong())
        }

        /**
         * On API 26 and later this uses a one-shot VibrationEffect at default amplitude, and below
         * that the duration overload. It does nothing when no Vibrator service is returned.
         */
        fun vibrate(context: Context, duration: Long) {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            v?.apply {
                if (Build.VERSION.SDK_INT >= 26)
                    vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
                else
                    @Suppress("DEPRECATION")
                    vibrate(duration)
            }
        }

        /**
         * All companion actions share the shape (Context, ChatMessage) so that onBind can store
         * them as interchangeable function references.
         */
        fun actionCopyText(context: Context, message: ChatMessage) {
            Analytics.logEvent("CHAT_DIALOG_COPY_MESSAGE_TEXT")
            context.copyTextToClipboard(BRINETIA_COPY, message.message)
            Toast.makeText(context, context.getString(R.string.copied_text), Toast.LENGTH_SHORT).show()
        }

        fun actionProfile(context: Context, message: ChatMessage) {
            Profile.startProfileActivity(context, message.uid)
            if (context is Activity) {
                // The slide-up transition applies only when the caller passed an Activity.
                context.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }
        }

        fun actionReport(context: Context, message: ChatMessage) {
            Analytics.logEvent("CHAT_DIALOG_REPORT")
            // The report type comes from the message's conversation type, and the four string ids
            // are the reasons the dialog offers.
            ReportDialog(context, ReportDialog.getReportTypeFromChatType(message.conversationType), message.cid, message.uid, message.name, null, listOf(
                R.string.reason_harassment,
                R.string.reason_spam_links,
                R.string.reason_hate,
                R.string.reason_sex
            )).apply {
                setMessage(message)
            }.show()
        }

        fun actionBlock(context: Context, message: ChatMessage) {
            Analytics.logEvent("CHAT_DIALOG_BLOCK")
            BlockUserDialog(context, message.name, message.uid, false, true)
        }

        fun actionKickOut(context: Context, message: ChatMessage) {
            Analytics.logEvent("CHAT_DIALOG_REMOVE")
            // The room is looked up from the message's cid before the confirmation dialog is
            // shown, not at click time.
            val room = UltraRoomManager.getGameRoom(message.cid)

            val title = context.getString(R.string.game_room_remove_title)
            val body = StringHelper.insertString(context.getString(R.string.game_room_remove_body), message.name)
            val positive = context.getString(R.string.game_room_remove_button)
            val negative = context.getString(R.string.block_no)

            val dialog = SimpleDialog(context, "GAME_ROOM_KICK_OUT", title, body, positive, negative)
            dialog.addPositiveClickListener(View.OnClickListener { view ->
                val button = view as? ShrinkableBrinetiaButton
                // Acts only while the button is still loading, so a reply that arrives after the
                // loading state has ended changes nothing.
                val successCallback: () -> Unit = {
                    if (button != null && button.isWaiting) {
                        button.removeLoad(false)
                        dialog.dismiss()
                        Toast.makeText(context, StringHelper.insertString(context.getString(R.string.game_room_remove_toast), message.name), Toast.LENGTH_SHORT).show()
                    }
                }

                // Inside this lambda the parameter named message hides the outer ChatMessage and
                // holds the error text.
                val failCallback: (String, String, Int) -> Unit = { domain, message, code ->
                    if (button != null && button.isWaiting) {
                        button.removeLoad(true)
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(((view) as ShrinkableBrinetiaButton).context, domain, message, code)
                    }
                }

                // The load is started before the request so isWaiting is true when a callback
                // fires. If no current game chat room manager exists, no request is sent and the
                // button keeps loading.
                button?.addLoad()
                UltraRoomManager.getCurrentGameChatRoomManager()?.kickOutGameRoom(context, room, message.uid, successCallback, failCallback)
            }, false)
            dialog.show()
        }

        fun actionDeleteMessage(context: Context, message: ChatMessage) {
            // One request serves both delete and undelete, and the event name depends on isDeleted
            // at the time of the call.
            Analytics.logEvent(if (message.isDeleted) "CHAT_DIALOG_UNDELETE" else "CHAT_DIALOG_DELETE")
            CommunicationManager.getInstance().deleteGameChatMessage(context, message, object: BrinetiaHttpResponseHandler() {
                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, errCode)
                }

                override fun onSuccess(response: BrinetiaServerResponse) {
                    // isDeleted is read again when the response arrives, so the event name and
                    // toast text follow its value at that moment.
                    Analytics.logEvent(if (message.isDeleted) "CHAT_DIALOG_UNDELETE_SUCCESS" else "CHAT_DIALOG_DELETE_SUCCESS")
                    Toast.makeText(
                        context,
                        context.getText(
                            if (message.isDeleted) R.string.chat_message_undeleted_success else R.string.chat_message_deleted_success
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
        }
    }

    /**
     * Example: a non-GIF message from another user with showAdminOptions set, viewed by a non-dev
     * with reactions enabled, gives copy, profile, block, report, kick, add_reaction. A dev's own
     * GIF message gives profile, delete, plus add_reaction if that feature is enabled. With no
     * local user the list is empty.
     */
    private fun getChatOptionsList(): List<String> {
        val currentUser = UserManager.localUser() ?: return emptyList()
        val chatOptionsList = if (message.messageType == ChatMessage.TYPE_GIF) mutableListOf(
            OPTION_PROFILE
        ) else mutableListOf(OPTION_COPY, OPTION_PROFILE)
        if (currentUser.uid != message.uid) {
            chatOptionsList.add(OPTION_BLOCK)
            chatOptionsList.add(OPTION_REPORT)
            if (message.showAdminOptions) {
                chatOptionsList.add(OPTION_REMOVE)
            }
        }
        if (currentUser.isDev) {
            chatOptionsList.add(OPTION_DELETE)
        }

        if (FeatureManager.checkEnabled("reactions"))
        {
            chatOptionsList.add(OPTION_ADD_REACTION)
        }
        // Returns a read-only copy, not the mutable list.
        return chatOptionsList.toList()
    }

    /**
     * Lives on the instance rather than the companion because it needs this sheet's onReactionAdd.
     * The emoji chosen in EmojiSelectorSheet is forwarded to that lambda.
     */
    fun actionAddReaction(context: Context, message: ChatMessage) {
        (context as? BrinetiaActivity)?.apply {
            if (!isFinishing)
            {
                EmojiSelectorSheet()
                    .withEmojiClick { emoji ->
                        onReactionAdd?.invoke(emoji)
                    }
                    .show(this)
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Cleared here so that any way the sheet closes lowers the flag raised in showAfterDelay.
        optionsSheetOpen = false
        (context as? BrinetiaActivity)?.apply {
            OneTimeClickListener.reset(this)
        }
    }
    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to fill the screen in both directions.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    /**
     * Reads the lateinit message, so withMessage must run before show, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val name = view.findViewById<TextView>(R.id.name)
        val time = view.findViewById<TextView>(R.id.time)
        val messageView = view.findViewById<TextView>(R.id.message)
        val avatar = view.findViewById<ImageView>(R.id.avatar)
        val onlineDot = view.findViewById<ImageView>(R.id.online_dot)
        val gif = view.findViewById<BrinetiaGifView>(R.id.gif)

        // Reuses the chat list's typesetting for the preview, taking the text size from the
        // message view's current size.
        ChatMessageHolder.typesetChatMessage(message, name, time, messageView, avatar, gif, messageView.textSize, false)
        ChatMessageHolder.setOnlineStatus(message, handler, onlineDot)

        val chatMessageOptionsView = view.findViewById<RecyclerView>(R.id.chat_options)
        chatMessageOptionsView.layoutManager = LinearLayoutManager(chatMessageOptionsView.context, LinearLayoutManager.VERTICAL, false)
        chatMessageOptionsView.adapter = ChatOptionsAdapter(getChatOptionsList())

        // Touching the extra drag area makes the sheet cancelable. Returning false leaves the
        // touch unconsumed so other handling still sees it.
        view.findViewById<View>(R.id.extra_drag_area)?.setOnTouchListener { _, _ ->
            isCancelable = true
            false
        }
    }

    /**
     * Each with* method returns this so the calls can be chained before show.
     */
    fun withActivity(activity: BrinetiaActivity): ChatOptionsSheet {
        currentActivity = activity
        return this
    }

    fun withMessage(message: ChatMessage): ChatOptionsSheet {
        this.message = message
        return this
    }

    fun withOnReactionAdd(onReactionAdd: ((emoji: String) -> Unit)?): ChatOptionsSheet {
        // A null argument keeps any lambda already set instead of clearing it.
        if (onReactionAdd != null)
            this.onReactionAdd = onReactionAdd
        return this
    }

    /**
     * Inner class so that its holders can reach the sheet's message, currentActivity and dismiss.
     */
    inner class ChatOptionsAdapter(items: List<String>): BrinetiaAdapter<String, SimpleViewHolder<String>>(items) {
        override fun layoutId() = R.layout.item_chat_message_option
        override fun holderFactory(): (View) -> ChatOptionsHolder = { view -> ChatOptionsHolder(view) }
    }

    inner class ChatOptionsHolder(val view: View): SimpleViewHolder<String>(view) {
        override fun onBind(item: String) {
            super.onBind(item)
            // A key with no match yields zero resource ids and a null action.
            val (icon, text, action) = when (item) {
                OPTION_COPY -> Triple(R.attr.icon_copy, R.string.copy_text, Companion::actionCopyText)
                OPTION_PROFILE -> Triple(R.attr.icon_profile_dialog, R.string.profile, Companion::actionProfile)
                OPTION_REPORT -> Triple(R.attr.icon_report, R.string.option_report, Companion::actionReport)
                OPTION_BLOCK -> Triple(R.attr.icon_block, R.string.block, Companion::actionBlock)
                OPTION_REMOVE -> Triple(R.attr.icon_remove_user, R.string.game_room_remove_title, Companion::actionKickOut)
                OPTION_DELETE -> Triple(R.attr.icon_close_x,
                    if (message.isDeleted)
                        R.string.undelete_message else R.string.delete_message,
                    Companion::actionDeleteMessage)
                // A bound reference to this sheet's instance method, unlike the companion
                // references above it.
                OPTION_ADD_REACTION -> Triple(R.attr.icon_reaction, R.string.add_reaction, this@ChatOptionsSheet::actionAddReaction)
                else -> Triple(0, 0, null)
            }
            // context here is the sheet's own context, so the icon and label resolve through it
            // and are skipped if it is null.
            view.findViewById<ImageView>(R.id.icon).setImageDrawable(context?.createDrawable(icon))
            view.findViewById<TextView>(R.id.text).text = context?.getString(text)
            val clickView = view.findViewById<View>(R.id.click)
            clickView.setOnClickListener {
                // Every action gets the activity from withActivity, not the row's context. The
                // sheet is dismissed after each tap, even when the action is null.
                action?.invoke(currentActivity, message)
                dismiss()
            }
        }
    }
}
