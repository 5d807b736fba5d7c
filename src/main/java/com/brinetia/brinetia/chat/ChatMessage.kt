/*
 * Models every row of a chat list: user text and GIF messages, date separators, error rows, a "new
 * messages" banner and a loading row. The constructor is protected, so rows are built through the
 * companion factories, and each factory sets messageType, which relevantString switches on. The
 * JSON factory reads the server fields, delegates to the text factory and then overrides the type,
 * acknowledgement and conversation details. getLinkedMessage chains getSortedMentions and
 * getMessageWithPlaceholders so that each mention in the text becomes a colored, clickable link to
 * a profile.
 */
package com.brinetia.brinetia.chat

import android.content.Context
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.giphy.sdk.core.models.Media
import com.brinetia.common.pagination.PaginatedItem
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomchat.GameRoomNotificationManager
import com.brinetia.brinetia.profile.Profile
import com.brinetia.brinetia.sheets.ChatOptionsSheet
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.EmojiUtils
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Subclasses such as ChatLoader can call the protected constructor, but outside code has to go
 * through the factories below.
 */
open class ChatMessage protected constructor() : PaginatedItem(), Serializable {
    companion object {

        const val TIME_FORMAT = "h:mm a"
        const val DATE_FORMAT = "MMMM d, yyyy"
        /**
         * isDeleted tests exact equality with this whole string, including the invisible leading
         * character, so a plain "[Message removed]" does not count as deleted.
         */
        const val DELETED_MESSAGE_TEXT = "\u2063[Message removed]"
        /**
         * The JSON factory compares the server's "type" field against these codes, so TYPE_STRING
         * and TYPE_GIF must match the values the server sends.
         */
        const val TYPE_DATE = 2
        const val TYPE_ERROR = 3
        const val TYPE_GIF = 1
        const val TYPE_STRING = 0
        const val TYPE_NEW_MESSAGES = 4
        const val EVERYONE_UID = "everyone"

        /**
         * Date separators are marked acknowledged, and their unix time lets them be ordered among
         * real messages.
         */
        fun getDateMessage(time: Long): ChatMessage {
            val date = ChatMessage()

            val dateClass = Date(time)
            val timeFormat = SimpleDateFormat(TIME_FORMAT, Locale.getDefault())
            val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())

            date.unix = time
            date.time = timeFormat.format(dateClass)
            date.date = dateFormat.format(dateClass)
            date.messageType = TYPE_DATE
            date.acknowledged = true

            return date
        }

        /**
         * Only the type is set, and every other field keeps its default.
         */
        fun getNewMessagesBanner(): ChatMessage {
            val banner = ChatMessage()
            banner.messageType = TYPE_NEW_MESSAGES
            return banner
        }

        fun getErrorMessage(message: String, time: Long): ChatMessage {
            val error = ChatMessage()

            error.message = message
            error.unix = time
            error.messageType = TYPE_ERROR
            error.acknowledged = true

            return error
        }

        /**
         * The "lid" field becomes the row's unix time, and parseJSONLong receives 0 as its
         * fallback argument.
         */
        fun getErrorMessage(data: JSONObject): ChatMessage {
            val error = ChatMessage()

            error.message = JSONParser.parseJSONString(data, "msg")
            error.unix = JSONParser.parseJSONLong(data, "lid", 0)
            error.messageType = TYPE_ERROR
            error.acknowledged = true

            return error
        }

        /**
         * Builds a locally created text message, left unacknowledged until a server copy replaces
         * it. Only mentions, reactions and loyaltyLevel are set here, and the loyaltyLevel default
         * of "" overrides the field default of "bronze".
         */
        fun getChatMessage(
                name: String,
                time: Long,
                message: String,
                avatar: String,
                uid: String,
                isDev: Boolean,
                mentions: Map<String, String>?,
                onlineTime: Long = 0,
                deleted: String = "",
                reactions: JSONObject? = null,
                userReactions: List<String> = listOf(),
                loyaltyLevel: String = ""
        ): ChatMessage {
            val chat = ChatMessage()

            chat.name = name
            chat.avatar = avatar
            chat.uid = uid
            chat.isDev = isDev
            chat.message = EmojiUtils.singleEmoji(message)
            chat.messageType = TYPE_STRING
            chat.deleted = deleted
            chat.mentions = mentions

            val dateClass = Date(time)
            val timeFormat = SimpleDateFormat(TIME_FORMAT, Locale.getDefault())
            val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())

            chat.unix = time
            chat.time = timeFormat.format(dateClass)
            chat.date = dateFormat.format(dateClass)
            // Sending a message counts as being online: with onlineTime 0 and time 1000,
            // lastOnline becomes 1000.
            chat.lastOnline = Math.max(onlineTime, time)
            chat.acknowledged = false
            chat.loyaltyLevel = loyaltyLevel

            // Each key of the reactions object becomes one Reaction whose count is that key's
            // integer value; with {"x":3} and userReactions ["x"], the result is Reaction("x", 3,
            // true).
            reactions?.apply {
                val emojis = JSONParser.convertJSONArrayToStringArray(names())
                chat.reactions = emojis.map { emoji ->
                    val count = JSONParser.parseJSONInteger(this, emoji)
                    val isReacted = userReactions.contains(emoji)
                    Reaction(emoji, count, isReacted)
                }.toMutableList()
            }

            return chat
        }

        /**
         * Parses a server message and marks it acknowledged.
         */
        fun getChatMessage(
                data: JSONObject,
                cid: String,
                type: Int,
                showAdminOptions: Boolean
        ): ChatMessage {
            val name = JSONParser.parseJSONString(data, "n")
            val time = JSONParser.parseJSONLong(data, "d", 0)
            val message = JSONParser.parseJSONString(data, "msg")
            val avatar = JSONParser.parseJSONString(data, "av")
            val uid = JSONParser.parseJSONString(data, "u")
            val isDev = JSONParser.parseJSONBoolean(data, "isdev")
            val mentions = JSONParser.parseJSONMap(data, "tag")
            val onlineTime = JSONParser.parseJSONLong(data, "o", 0)
            val deleted = JSONParser.parseJSONString(data, "del")
            val reactions = JSONParser.parseJSONObject(data, "rxns")
            val urxns = JSONParser.parseJSONArray(data, "urxns")
            val userReactions = JSONParser.convertJSONArrayToStringArray(urxns)
            val loyaltyLevel = JSONParser.parseJSONString(data, "ls")

            val chat = getChatMessage(name, time, message, avatar, uid, isDev, mentions,
                    onlineTime, deleted, reactions, userReactions, loyaltyLevel)
            chat.showAdminOptions = showAdminOptions
            chat.conversationType = type
            chat.acknowledged = true
            chat.cid = cid

            // This overwrites the TYPE_STRING that the delegated factory set. For GIF rows the
            // text is blanked and the gif id kept, so relevantString yields the id.
            chat.messageType = JSONParser.parseJSONInteger(data, "type")
            if (chat.messageType == TYPE_GIF) {
                chat.gifId = JSONParser.parseJSONString(data, "gif")
                chat.message = ""
            }

            return chat
        }

        /**
         * Unlike the text factory, lastOnline is taken as given rather than raised to the send
         * time, and mentions, reactions and loyaltyLevel keep their defaults.
         */
        fun getGifMessage(
            name: String,
            time: Long,
            gif: Media,
            avatar: String,
            uid: String,
            isDev: Boolean,
            onlineTime: Long = 0,
            deleted: String = ""
        ): ChatMessage {
            val chat = ChatMessage()

            chat.name = name
            chat.avatar = avatar
            chat.uid = uid
            chat.isDev = isDev
            chat.gif = gif
            chat.gifId = gif.id
            chat.deleted = deleted
            chat.messageType = TYPE_GIF

            val dateClass = Date(time)
            val timeFormat = SimpleDateFormat(TIME_FORMAT, Locale.getDefault())
            val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())

            chat.unix = time
            chat.time = timeFormat.format(dateClass)
            chat.date = dateFormat.format(dateClass)
            chat.lastOnline = onlineTime
            chat.acknowledged = false

            return chat
        }

        fun getMessageWithPlaceholders(message: String, usernames: Set<String>): String {
            var modifiedMessage = message
            for ((index, username) in usernames.withIndex()) {
                modifiedMessage = modifiedMessage.replaceFirst("@$username", "::${index + 1}")
            }
            return modifiedMessage
        }

        /**
         * Keeps the order in which parseMentionedUsernames returns names from the text, drops
         * names missing from mentionMap, and maps each remaining name to its map value.
         * associateWith keeps that order and merges repeated names, so keys and values stay
         * aligned with the placeholder numbers.
         */
        fun getSortedMentions(mentionMap: Map<String, String>, message: String): Map<String, String> {
            val mentions = GameRoomNotificationManager.parseMentionedUsernames(message)
            val filteredMentions = mentions.filter { it in mentionMap }
            return filteredMentions.associateWith { mentionMap.getValue(it) }
        }

        /**
         * Works positionally: the Nth placeholder, the Nth link text and the Nth click handler all
         * come from the Nth entry of sortedMentions, so all three must be built from the same map.
         * With null mentions, the text is passed through with no links.
         */
        fun getLinkedMessage(mMessage: ChatMessage, context: Context): SpannableString {
            val mentions = mMessage.mentions
            return if (mentions != null) {
                val sortedMentions = getSortedMentions(mentions, mMessage.message)
                val clicks = sortedMentions.values.map { mention ->
                    object : ClickableSpan(){
                        override fun onClick(textView: View) {
                            // The "everyone" mention stays colored but opens nothing, and taps are
                            // ignored while the options sheet is open.
                            if(mention!= EVERYONE_UID && !ChatOptionsSheet.optionsSheetOpen){
                                Profile.startProfileActivity(textView.context, mention)
                            }
                        }
                        override fun updateDrawState(ds: TextPaint) {
                            ds.isUnderlineText = false // Disable the underline
                        }
                    }
                }

                val modifiedMessage = getMessageWithPlaceholders(mMessage.message, sortedMentions.keys)
                val linkTexts = sortedMentions.keys.map { "@$it" }
                StringHelper.insertColoredStrings(context, modifiedMessage, linkTexts, clicks, R.attr.colorAccent, false)
            } else {
                StringHelper.insertColoredStrings(context, mMessage.message, listOf(), null, R.attr.colorAccent, false)
            }
        }

    }

    /**
     * A placeholder row whose only difference from a normal message is that isLoader returns true.
     */
    class ChatLoader: ChatMessage() {
        override fun isLoader(): Boolean {
            return true
        }
    }

    /**
     * Checks the message text rather than the deleted field.
     */
    val isDeleted: Boolean
        get() = DELETED_MESSAGE_TEXT == message

    // Remaining online time, clamped to the 90 second online window
    fun timeLeftOnline(): Long {
        // A user last seen 30000 ms ago gets 60000 ms; past 90000 ms the value clamps to 0, and a
        // lastOnline in the future clamps to 90000.
        return (90000L - System.currentTimeMillis() + lastOnline).coerceIn(0L, 90000L)
    }

    /**
     * Returns the text or gif id that identifies the content, and "" for date, error and banner
     * rows.
     */
    val relevantString: String
        get() = when (messageType) {
            TYPE_STRING -> message
            TYPE_GIF -> gifId
            else -> ""
        }

    var message: String = ""
    var name: String = ""
    var avatar: String = ""
    var uid: String = ""
    var isDev: Boolean = false
    var deleted: String = ""
    var time: String = ""
    var date: String = ""
    var cid: String = ""
    var gifId: String = ""
    var loyaltyLevel: String = "bronze"

    var reactions: MutableList<Reaction> = mutableListOf()
    /**
     * Set true for server-parsed, date and error rows, and false for locally built messages.
     */
    var acknowledged: Boolean = false
    var addReactionAck: Boolean = true
    var removeReactionAck: Boolean = true
    var hasError: Boolean = false
    var showAdminOptions: Boolean = false

    var unix: Long = 0
    var messageType: Int = 0
    var lastOnline: Long = 0
    /**
     * Keys are usernames shown after "@", and values are the ids passed to the profile screen or
     * compared with EVERYONE_UID.
     */
    var mentions: Map<String, String>? = null

    var conversationType: Int = 0
    var creatorColor: Int? = null
    var gif: Media? = null
    var onTryAgain: (() -> Unit)? = null
}
