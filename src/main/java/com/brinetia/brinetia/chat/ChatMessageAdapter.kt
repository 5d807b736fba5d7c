/*
 * Backs a paginated chat list in which index 0 holds the newest entry. Live messages are inserted
 * at the front and older history pages are appended at the back, sharing the list with date
 * separators, error rows, one new-messages banner and a loader. Incoming messages refresh the
 * cached avatar, name, dev flag and last-online time on every stored row from the same uid. Sends
 * and reactions start Handler timeouts that acknowledge and acknowledgeReactionEvent cancel once
 * nothing is pending; otherwise error rows or toasts appear and reconnect is requested. Reactions
 * change local counts and the visible holder first, then go out at once or through a 500 ms
 * debounce.
 */
package com.brinetia.brinetia.chat

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.chat.chattiles.ChatErrorHolder
import com.brinetia.brinetia.chat.chattiles.ChatHolder
import com.brinetia.brinetia.chat.chattiles.ChatMessageHolder
import com.brinetia.brinetia.chat.chattiles.DateHolder
import com.brinetia.brinetia.chat.chattiles.ReactionableMessageHolder
import com.brinetia.brinetia.chat.chattiles.SimpleChatMessageHolder
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import org.json.JSONException
import org.json.JSONObject

abstract class ChatMessageAdapter(
    private val context: Context,
    private val webSocket: ChatWebSocket,
    private val recyclerView: RecyclerView,
) : PaginatedAdapter<ChatMessage>(R.attr.colorBackgroundDark) {
    /**
     * Set by the owner and invoked with ?., so an unset callback is skipped. reconnect(false) runs
     * when a timeout finds unacknowledged work, and retryMessage runs when an error row's
     * try-again action fires.
     */
    var scrollToBottom: (() -> Unit)? = null
    var reconnect: ((forceClose: Boolean) -> Unit)? = null
    var retryMessage: ((message: String, unix: Long) -> Unit)? = null

    /**
     * Never reset, so at most one banner is added per adapter instance.
     */
    private var newMessagesBannerAdded = false

    // Time to wait for a sent message's acknowledgement before showing it as failed
    protected open val messageTimeout: Long = ERROR_TIMER
    /**
     * Exposes the mItems backing list to subclasses under a read-only type, in newest-first order.
     */
    protected val messages: List<ChatMessage>
        get() = mItems

    /**
     * Each timer has its own handler, so clearing one with removeCallbacksAndMessages(null) leaves
     * the others running. mHandler also carries the row refreshes posted by acknowledge.
     */
    private var mHandler = Handler()
    private var mAddReactionHandler = Handler()
    private var mRemoveReactionHandler = Handler()
    private val reactionHandler = Handler()
    /**
     * Pending debounced events keyed by ReactionEvent.getKey(), guarded by
     * synchronized(reactionEvents) because the debounce runnable drains the map.
     */
    private val reactionEvents = HashMap<String, ReactionEvent>()
    companion object {
        // A history page smaller than this is taken as reaching the start of the chat, which
        // triggers addTopDate.
        private const val END_THRESHOLD = 30
        // View type ids shared by getItemViewType and onCreateViewHolder; they only need to be
        // distinct.
        private const val MESSAGE_TYPE = 0
        private const val GIF_TYPE = 2
        private const val SIMPLE_MESSAGE_TYPE = 1
        private const val SIMPLE_GIF_TYPE = 3
        private const val NEW_MESSAGES_TYPE = 7
        private const val DATE_TYPE = 4
        private const val LOADER_TYPE = 5
        private const val ERROR_TYPE = 6
        private const val ERROR_TIMER = 10000L
        // Event names that holders pass to onEvent; they are also stored in ReactionEvent and
        // matched by acknowledgeReactionEvent.
        const val ON_ADD_REACTION = "on_add_reaction"
        const val ON_REMOVE_REACTION = "on_remove_reaction"

        private const val REACTION_DEBOUNCE_TIME = 500L
        // Limits the number of distinct emoji on one message; counts of emoji already present can
        // still rise.
        const val MAX_UNIQUE_REACTIONS = 18
    }

    /**
     * Compares against the avatar on the newest stored row for uid. Only when such a row exists
     * with a non-empty avatar that differs is every row of that uid rewritten and the whole list
     * redrawn.
     */
    private fun checkAvatar(uid: String, avatar: String) {
        getFirstAvatar(uid).also {
            if (it != "" && it != avatar) {
                for (item in mItems) {
                    if (item.uid == uid) {
                        item.avatar = avatar
                    }
                }
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Applies the checkAvatar rule to the display name.
     */
    private fun checkName(uid: String, name: String) {
        getFirstName(uid).also {
            if (it != "" && it != name) {
                for (item in mItems) {
                    if (item.uid == uid) {
                        item.name = name
                    }
                }
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Applies the same rule to the dev flag; a null from isUserADev means the uid is absent and
     * nothing changes.
     */
    private fun checkAndSwitchDev(uid: String, isDev: Boolean) {
        val userADev = isUserADev(uid)
        if (userADev != null && userADev != isDev) {
            for (item in mItems) {
                if (item.uid == uid) {
                    item.isDev = isDev
                }
            }
            notifyDataSetChanged()
        }
    }

    /**
     * find scans from index 0, so the newest row of the uid supplies the value; "" means no row
     * was found or the name is null.
     */
    private fun getFirstName(uid: String): String {
        val name = mItems.find {
            it.uid == uid
        }?.name
        return name ?: ""
    }

    private fun getFirstAvatar(uid: String): String {
        val avatar = mItems.find {
            it.uid == uid
        }?.avatar
        return avatar ?: ""
    }

    private fun isUserADev(uid: String): Boolean? {
        return mItems.find {
            it.uid == uid
        }?.isDev
    }

    /**
     * Because index 0 is newest, this returns the oldest row with a positive unix and getLastEntry
     * returns the newest.
     */
    private fun getFirstEntry(): ChatMessage? {
        return mItems.lastOrNull {
            it.unix > 0
        }
    }

    private fun getLastEntry(): ChatMessage? {
        return mItems.firstOrNull {
            it.unix > 0
        }
    }

    /**
     * Newest row with a non-empty uid; getFirstMessage is the oldest such row.
     */
    private fun getLastMessage(): ChatMessage? {
        return mItems.firstOrNull {
            it.uid != ""
        }
    }

    fun getFirstMessage(): ChatMessage? {
        return mItems.lastOrNull {
            it.uid != ""
        }
    }

    // Message type 2 marks a date entry
    private fun shouldAddDay(chatMessage: ChatMessage): Boolean {
        // Example: the newest message is dated A and the incoming one B, giving true unless the
        // newest timed row is already a separator. An empty list gives false.
        val firstDateMessage = getLastEntry()
        return chatMessage.date != getLastMessage()?.date &&
                firstDateMessage != null && firstDateMessage.messageType != ChatMessage.TYPE_DATE
    }

    private fun shouldAddDayTop(chatMessage: ChatMessage): Boolean {
        val firstDateMessage = getFirstEntry()
        return chatMessage.date != getFirstMessage()?.date &&
                firstDateMessage != null && firstDateMessage.messageType != ChatMessage.TYPE_DATE
    }

    /**
     * Messages the local user sends start unacknowledged, so the failure timer restarts after each
     * insert.
     */
    open fun addPersonalMessage(chatMessage: ChatMessage) {
        addMessage(chatMessage)
        delayedErrorCheck()
    }

    /**
     * The separator, stamped with the new message's time, goes in at index 0 before the message,
     * leaving it at the older end of its day. The profile checks run before the insert so they
     * compare against the rows already stored.
     */
    open fun addMessage(chatMessage: ChatMessage) {
        if (messageExists(chatMessage))
            return
        if (shouldAddDay(chatMessage)) {
            mItems.add(0, ChatMessage.getDateMessage(chatMessage.unix))
            notifyItemInserted(0)
        }
        checkAvatar(chatMessage.uid, chatMessage.avatar)
        checkName(chatMessage.uid, chatMessage.name)
        checkAndSwitchDev(chatMessage.uid, chatMessage.isDev)
        updateOnlineStatus(chatMessage.uid, chatMessage.lastOnline)
        mItems.add(0, chatMessage)
        notifyItemInserted(0)
        scrollToBottom?.invoke()
    }

    open fun addMessages(items: List<ChatMessage>) {
        // Sorting newest first matches mItems order, so each appended message is older than the
        // previous one and is seen by the next shouldAddDayTop.
        val messages = items.sortedByDescending { it.unix }
        val user = UserManager.localUser()
        val messageOnlineTimes = mutableMapOf<String, Long>()
        for (message in messages) {
            // A day change appends a separator stamped with the current oldest message's time,
            // closing that day before the older message.
            if (shouldAddDayTop(message)) {
                getFirstMessage()?.let {
                    mItems.add(ChatMessage.getDateMessage(it.unix))
                }
            }
            // Iteration runs from newest to oldest, so the last lastOnline recorded for a uid
            // comes from its oldest message in the page.
            if (user != null && message.uid == user.uid) {
                message.name = user.name
                message.avatar = user.avatarUrl
                message.isDev = user.isDev
            } else {
                messageOnlineTimes[message.uid] = message.lastOnline
            }
            // Values already stored win because those rows are newer; a uid not yet in the list
            // keeps the page's values.
            getFirstAvatar(message.uid).also {
                if (it != "") {
                    message.avatar = it
                }
            }
            getFirstName(message.uid).also {
                if (it != "") {
                    message.name = it
                }
            }
            isUserADev(message.uid)?.also {
                message.isDev = it
            }
            mItems.add(message)
        }
        // Only raises lastOnline, never lowers it, on every stored row of those senders.
        mItems.forEach {
            messageOnlineTimes[it.uid]?.let { messageOnlineTime ->
                if (messageOnlineTime > it.lastOnline) {
                    it.lastOnline = messageOnlineTime
                }
            }
        }
        // Example: a 12-item page is under 30, so a closing date is appended. No change
        // notifications are sent in this method.
        if (items.size < END_THRESHOLD) {
            addTopDate()
        }
        addNewMessagesBanner()
    }

    /**
     * Only rows whose next index holds a different uid are notified. These are the full-layout
     * rows in getItemViewType; the other rows still get the new value in their data.
     */
    private fun updateOnlineStatus(uid: String, lastOnline: Long) {
        val user = UserManager.localUser()
        if (uid == user?.uid)
            return
        mItems.forEachIndexed { index, item ->
            if (item.uid == uid && item.lastOnline < lastOnline) {
                item.lastOnline = lastOnline
                if (item.uid != mItems.getOrNull(index + 1)?.uid) {
                    notifyItemChanged(index)
                }
            }
        }
    }

    // When the local user last read this chat; 0 shows no new messages banner
    protected open fun userTimeStamp(): Long = 0

    /**
     * Counts rows newer than the read time, newest first, stopping at the local user's own
     * message. Example: read time 1000 and rows 1500 other, 1400 other, 1300 own, 900 give 2, so
     * the banner lands at index 2. A count of 0, or one equal to the list size, adds nothing.
     */
    protected fun addNewMessagesBanner() {
        val oldestReadAt = userTimeStamp()
        if (oldestReadAt > 0 && !newMessagesBannerAdded) {
            val user = UserManager.localUser()
            val uid = user?.uid

            val messageHistory: List<ChatMessage> = mItems.filter { it.unix > oldestReadAt }

            var hitUser = false
            messageHistory.filter { message ->
                hitUser = hitUser || message.uid == uid
                !hitUser
            }.apply {
                val messagesSinceLastChatLog = size

                if (messagesSinceLastChatLog in 1 until mItems.size) {
                    mItems.add(messagesSinceLastChatLog, ChatMessage.getNewMessagesBanner())
                    newMessagesBannerAdded = true
                }
            }
        }
    }

    /**
     * The error row copies its message's unix and is inserted at the message's index, one step
     * newer. Try-again clears the error and resends unless an ack arrived meanwhile.
     */
    fun addError(error: ChatMessage) {
        val errorIndex = mItems.indexOfFirst { error.unix == it.unix }
        if (errorIndex >= 0) {
            val existing = mItems[errorIndex]
            error.onTryAgain = {
                existing.hasError = false
                removeError(error.unix)
                if (!existing.acknowledged) {
                    retryMessage?.invoke(existing.message, existing.unix)
                    delayedErrorCheck()
                }
            }
            existing.hasError = true
            mItems.add(errorIndex, error)
            notifyItemInserted(errorIndex)
        }
    }

    /**
     * indexOfFirst hits the error row before its message because the row has the lower index; -1
     * becomes a no-op through getOrNull.
     */
    private fun removeError(time: Long) {
        val index = mItems.indexOfFirst {
            it.unix == time
        }
        mItems.getOrNull(index)?.let {
            mItems.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Each call restarts one shared timer, so the check runs messageTimeout after the latest send
     * and covers every pending message at once.
     */
    private fun delayedErrorCheck() {
        mHandler.removeCallbacksAndMessages(null)
        // A negative timeout means sent messages are never marked as failed.
        if (messageTimeout < 0) return
        mHandler.postDelayed({
            val firstError =
                mItems.filter { !it.acknowledged && !it.hasError }
            firstError.forEach {
                addError(
                    ChatMessage.getErrorMessage(
                        context.getString(R.string.chat_message_fail),
                        it.unix
                    )
                )
            }
            if (firstError.isNotEmpty())
                reconnect?.invoke(false)
        }, messageTimeout)
    }

    /**
     * Fires ERROR_TIMER after the latest sent add: one toast per row whose addReactionAck is still
     * false, then a reconnect request.
     */
    private fun delayedAddReactionErrorCheck() {
        mAddReactionHandler.removeCallbacksAndMessages(null)
        mAddReactionHandler.postDelayed({
            val firstError =
                mItems.filter { !it.addReactionAck }
            firstError.forEach {
                Toast.makeText(context, context.getString(R.string.add_reaction_fail), Toast.LENGTH_SHORT).show()
            }
            if (firstError.isNotEmpty())
                reconnect?.invoke(false)
        }, ERROR_TIMER)
    }

    private fun delayedRemoveReactionErrorCheck() {
        mRemoveReactionHandler.removeCallbacksAndMessages(null)
        mRemoveReactionHandler.postDelayed({
            val firstError =
                mItems.filter { !it.removeReactionAck }
            firstError.forEach {
                Toast.makeText(context, context.getString(R.string.remove_reaction_fail), Toast.LENGTH_SHORT).show()
            }
            if (firstError.isNotEmpty())
                reconnect?.invoke(false)
        }, ERROR_TIMER)
    }

    /**
     * "lid" holds the unix of the confirmed local message, and error rows with that unix are
     * skipped. A JSONException silently abandons the remaining steps.
     */
    fun acknowledge(s: JSONObject) {
        try {
            val timeStamp = JSONParser.parseJSONLong(s, "lid", 0)
            val message = mItems.find {
                it.unix == timeStamp && it.messageType != ChatMessage.TYPE_ERROR
            }
            message?.acknowledged = true
            mItems.find {
                !it.acknowledged && !it.hasError
            }.also {
                if (it == null)
                    mHandler.removeCallbacksAndMessages(null)
            }
            message?.mentions =
                JSONParser.parseJSONMap(s, "tag")
            val messageIndex = mItems.indexOf(message)
            // Posted on mHandler, so a later delayedErrorCheck that clears this handler before the
            // refresh runs also drops it.
            mHandler.post {
                notifyItemChanged(messageIndex)

            }
        } catch (e: JSONException) {}
    }

    /**
     * Returns null when the reaction is unknown or the user removes one they never made. A count
     * of 0 drops the reaction. Only an attached holder is updated directly; no notify is sent.
     */
    @Synchronized
    fun removeReaction(reaction: String, puid: String, msgTime: Long, fromUser: Boolean): ChatMessage? {
        val message = mItems.find {
            it.unix == msgTime && it.uid == puid
        }
        message?.let {
            val reactionToRemove = it.reactions.find { reactionInReactions ->
                reactionInReactions.emoji == reaction
            } ?: return null
            if (fromUser && !reactionToRemove.userReacted)
                return null
            reactionToRemove.count--
            if (fromUser)
                reactionToRemove.userReacted = false
            if (reactionToRemove.count == 0)
                it.reactions.remove(reactionToRemove)

            getChatMessageViewHolder(puid, msgTime)?.let { holder ->
                (holder as? ReactionableMessageHolder)?.decrementReaction(reactionToRemove, fromUser)
            }
        }
        return message
    }

    /**
     * Example: with 18 distinct emoji a 19th is refused, but a tap on one of the 18 still counts.
     * A second user tap on the same emoji returns null.
     */
    @Synchronized
    fun addReaction(reaction: String, puid: String, msgTime: Long, fromUser: Boolean): ChatMessage? {
        val message = mItems.find {
            it.unix == msgTime && it.uid == puid
        }
        message?.let {
            var reactionInReactions = it.reactions.find { reactionInReactions ->
                reactionInReactions.emoji == reaction
            }
            if (fromUser && reactionInReactions?.userReacted == true)
                return null
            if (reactionInReactions != null) {
                reactionInReactions.count++
                if (fromUser)
                    reactionInReactions.userReacted = true
            } else if (it.reactions.size < MAX_UNIQUE_REACTIONS) {
                reactionInReactions = Reaction(reaction, 1, fromUser)
                it.reactions.add(reactionInReactions)
            } else
                return null
            getChatMessageViewHolder(puid, msgTime)?.let { holder ->
                (holder as? ReactionableMessageHolder)?.incrementReaction(reactionInReactions, fromUser)
            }
        }

        return message
    }

    /**
     * Appended without a change notification, and skipped when the oldest timed row is already a
     * separator.
     */
    fun addTopDate() {
        val firstDate = getFirstEntry()
        if (firstDate != null && firstDate.messageType != ChatMessage.TYPE_DATE)
            mItems.add(ChatMessage.getDateMessage(firstDate.unix))
    }

    /**
     * Rows with unix 0 or less stay, and no change notification is sent.
     */
    fun clear() {
        mItems.removeAll {
            it.unix > 0
        }
    }

    private fun getReactionBundle(puid: String, msgTime: Long, reaction: String): Bundle {
        val reactionBundle = Bundle()
        reactionBundle.putString("ROOM", webSocket.room)
        reactionBundle.putString("REACTION", reaction)
        reactionBundle.putString("PUID", puid)
        reactionBundle.putLong("TS", msgTime)
        return reactionBundle
    }

    /**
     * An opposite pending event is removed and the new one is not stored, so an add at 0 ms
     * followed by a remove at 200 ms sends nothing when the timer fires at 700 ms. A repeated
     * event keeps the first. Each call restarts the timer for the whole queue.
     */
    private fun queueReactionEvent(reactionEvent: ReactionEvent) {
        synchronized(reactionEvents) {
            val currentReactionEvent = reactionEvents[reactionEvent.getKey()]

            if (currentReactionEvent?.eventName == ON_ADD_REACTION && reactionEvent.eventName == ON_REMOVE_REACTION
                || currentReactionEvent?.eventName == ON_REMOVE_REACTION && reactionEvent.eventName == ON_ADD_REACTION) {
                reactionEvents.remove(reactionEvent.getKey())
            }

            if (currentReactionEvent == null)
                reactionEvents[reactionEvent.getKey()] = reactionEvent
        }

        reactionHandler.removeCallbacksAndMessages(null)
        reactionHandler.postDelayed({
            // Copies and clears under the lock, then sends outside it, so taps made during sending
            // start a new batch.
            val events = HashMap<String, ReactionEvent>()
            synchronized(reactionEvents) {
                events += reactionEvents
                reactionEvents.clear()
            }
            events.values?.let { list ->
                for (event in list) {
                    when (event.eventName) {
                        ON_ADD_REACTION -> sendAddReactionEvent(event)
                        ON_REMOVE_REACTION -> sendRemoveReactionEvent(event)
                    }
                }
            }
        }, REACTION_DEBOUNCE_TIME)
    }

    /**
     * Clears addReactionAck before the timeout starts; acknowledgeReactionEvent sets it back.
     */
    private fun sendAddReactionEvent(reactionEvent: ReactionEvent) {
        val reactionBundle = getReactionBundle(reactionEvent.puid, reactionEvent.msgTime, reactionEvent.emoji)
        Analytics.logEvent("ADD_REACTION_SENT", reactionBundle)
        webSocket.addReaction(reactionEvent.emoji, reactionEvent.puid, reactionEvent.msgTime)
        reactionEvent.chatMessage?.addReactionAck = false
        delayedAddReactionErrorCheck()
    }

    private fun sendRemoveReactionEvent(reactionEvent: ReactionEvent) {
        val reactionBundle = getReactionBundle(reactionEvent.puid, reactionEvent.msgTime, reactionEvent.emoji)
        Analytics.logEvent("REMOVE_REACTION_SENT", reactionBundle)
        webSocket.removeReaction(reactionEvent.emoji, reactionEvent.puid, reactionEvent.msgTime)
        reactionEvent.chatMessage?.removeReactionAck = false
        delayedRemoveReactionErrorCheck()
    }

    /**
     * Checks only attached child views, so a message that is off screen yields null.
     */
    private fun getChatMessageViewHolder(uid: String, unix: Long): RecyclerView.ViewHolder? {
        for (i in 0..recyclerView.childCount) {
            recyclerView.getChildAt(i)?.let {
                val holder = recyclerView.getChildViewHolder(it)
                if (holder is ReactionableMessageHolder && holder.containsMessage(uid, unix))
                    return holder
            }
        }
        return null
    }

    /**
     * Passing ::onEvent makes holders from subclass overrides report taps through the same path.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return onCreateViewHolder(viewGroup, viewType, ::onEvent)
    }

    /**
     * Without a connection, starts a connect, shows a dialog and drops the tap before any local
     * change. Otherwise the local change goes first, and a null result means nothing is sent.
     */
    open fun onEvent(eventName: String, puid: String, msgTime: Long, payload: String, debounce: Boolean) {
        if (!webSocket.isConnected()) {
            webSocket.connect(context)

            BrinetiaErrorDialog.createBrinetiaErrorDialog(
                context,
                ErrorResponses.CHAT_CONNECTION_ERROR
            )
            return
        }

        when (eventName) {
            ON_ADD_REACTION -> {
                val chatMessage = addReaction(payload, puid, msgTime, true) ?: return
                val reactionEvent = ReactionEvent(puid, msgTime, payload, ON_ADD_REACTION, chatMessage)
                if (debounce)
                    queueReactionEvent(reactionEvent)
                else
                    sendAddReactionEvent(reactionEvent)
            }
            ON_REMOVE_REACTION -> {
                val chatMessage = removeReaction(payload, puid, msgTime, true) ?: return
                val reactionEvent = ReactionEvent(puid, msgTime, payload, ON_REMOVE_REACTION, chatMessage)
                if (debounce)
                    queueReactionEvent(reactionEvent)
                else
                    sendRemoveReactionEvent(reactionEvent)
            }
        }
    }

    /**
     * The timer is cancelled only once no row still waits on that kind of ack.
     */
    fun acknowledgeReactionEvent(event: String, puid: String, msgTime: Long)  {
        val chatMessage = mItems.find {
            it.uid == puid && it.unix == msgTime
        }

        when (event) {
            ON_ADD_REACTION -> {
                chatMessage?.addReactionAck = true
                if (mItems.find { !it.addReactionAck } == null)
                    mAddReactionHandler.removeCallbacksAndMessages(null)
            }
            ON_REMOVE_REACTION -> {
                chatMessage?.removeReactionAck = true
                if (mItems.find { !it.removeReactionAck } == null)
                    mRemoveReactionHandler.removeCallbacksAndMessages(null)
            }
        }
    }

    open fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int,
        onEvent: (event: String, puid: String, msgTime: Long, emoji: String, debounce: Boolean) -> Unit
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            DATE_TYPE -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.item_date_with_underline,
                    viewGroup, false
                )
                DateHolder(view)
            }
            LOADER_TYPE -> onCreateLoader(viewGroup)
            SIMPLE_MESSAGE_TYPE -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.item_chat_simple,
                    viewGroup, false
                )
                SimpleChatMessageHolder(view, onEvent)
            }
            SIMPLE_GIF_TYPE -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.item_chat_gif_simple,
                    viewGroup, false
                )
                SimpleChatMessageHolder(view, onEvent)
            }
            // The banner holder carries no data, and onBindViewHolder skips it.
            NEW_MESSAGES_TYPE -> {
                object : RecyclerView.ViewHolder(
                    LayoutInflater.from(context).inflate(
                        R.layout.item_chat_new_messages,
                        viewGroup, false
                    )
                ) { /* Need nothing more in this custom viewholder */ }
            }
            ERROR_TYPE -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.item_chat_error,
                    viewGroup, false
                )
                ChatErrorHolder(view)
            }
            GIF_TYPE -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.item_chat_gif,
                    viewGroup, false
                )
                ChatMessageHolder(view, onEvent)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.item_chat,
                    viewGroup, false
                )
                ChatMessageHolder(view, onEvent)
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is LoaderHolder)
            viewHolder.onBind()
        else if (viewHolder is ChatHolder)
            // getOrNull passes null for a position outside mItems.
            viewHolder.onBind(mItems.getOrNull(position))
    }

    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        super.onViewRecycled(viewHolder)
        if (viewHolder is ChatMessageHolder)
            viewHolder.onRecycle()
    }

    // Message types: 1 gif, 2 date, 3 error, 4 new messages banner
    override fun getItemViewType(position: Int): Int {
        val thisMessage = mItems.getOrNull(position)
        val nextMessage = mItems.getOrNull(position + 1)
        // Example: indexes 0 and 1 by "a" and 2 by "b" give index 0 the simple layout and index 1
        // the full one, so the oldest row of each run is full. Special rows are tested first.
        val isSimple = thisMessage != null && thisMessage.uid != "" && thisMessage.uid == nextMessage?.uid

        return if (thisMessage?.messageType == ChatMessage.TYPE_DATE)
            DATE_TYPE
        else if (thisMessage?.isLoader() == true)
            LOADER_TYPE
        else if (thisMessage?.messageType == ChatMessage.TYPE_ERROR)
            ERROR_TYPE
        else if (thisMessage?.messageType == ChatMessage.TYPE_NEW_MESSAGES)
            NEW_MESSAGES_TYPE
        else if (thisMessage?.messageType == ChatMessage.TYPE_GIF && isSimple)
            SIMPLE_GIF_TYPE
        else if (!isSimple) {
            if (thisMessage?.messageType == ChatMessage.TYPE_GIF)
                GIF_TYPE
            else
                MESSAGE_TYPE
        } else
            SIMPLE_MESSAGE_TYPE
    }

    val numberOfMessages: Int
        get() = mItems.filter { it.uid != "" }.size

    /**
     * distinctBy keeps each uid's newest row, which is counted if it has time left online or
     * belongs to the local user.
     */
    val minOnlineCount: Int get() {
        var minOnlineCount = 0
        mItems.distinctBy {
            it.uid
        }.forEach {
            if (it.timeLeftOnline() > 0 ||
                it.uid == UserManager.localUser()?.uid)
                minOnlineCount++
        }
        return minOnlineCount
    }

    /**
     * A message with an empty uid never matches, so addMessage does not drop such messages as
     * duplicates.
     */
    fun messageExists(message: ChatMessage): Boolean {
        val index = mItems.indexOfFirst { item ->
            item.uid == message.uid && item.unix == message.unix && message.uid != ""
        }
        return index >= 0
    }
}
