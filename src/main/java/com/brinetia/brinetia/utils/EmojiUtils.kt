package com.brinetia.brinetia.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.brinetia.brinetia.chat.chatviews.ChatEditText
import com.brinetia.brinetia.emoji.Emojis

/**
 * The app's emoji: the ones its pickers offer, and those that text emoticons such as ":)" stand
 * for. Other emoji typed from the keyboard are kept out of the fields that take a watcher.
 */
object EmojiUtils {
    private val EMOTICONS = linkedMapOf(
        ":-)" to "🙂", ":)" to "🙂", ":-(" to "🙁", ":(" to "🙁", ":D" to "😀", ";)" to "😉",
        ":P" to "😛", ":O" to "😮", "<3" to "❤️"
    )
    private val ALLOWED = (Emojis.EMOJIS + EMOTICONS.values).toSet()

    /**
     * Removes emoji that are not the app's (with their joiners and variation selectors) from the
     * field as they are typed.
     */
    @JvmStatic
    fun getTextWatcher(editText: EditText): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            if (s == null) return
            var i = 0
            while (i < s.length) {
                val allowed = ALLOWED.firstOrNull { s.startsWith(it, i) }
                val codePoint = Character.codePointAt(s, i)
                val size = allowed?.length ?: Character.charCount(codePoint)
                if (allowed == null && (Emojis.isEmojiCodePoint(codePoint) || codePoint == 0xFE0F || codePoint == 0x200D)) {
                    s.delete(i, i + size)
                } else {
                    i += size
                }
            }
        }
    }

    /**
     * A message that is only an emoticon shows as its emoji.
     */
    @JvmStatic
    fun singleEmoji(message: String?): String {
        val text = message ?: return ""
        return EMOTICONS[text.trim()] ?: text
    }

    /**
     * Turns an emoticon at the end of the chat field into its emoji.
     */
    @JvmStatic
    fun parseEmojiAtEnd(chatEditText: ChatEditText) {
        val text = chatEditText.getText().trimEnd()
        val emoticon = EMOTICONS.keys.firstOrNull { text.endsWith(it) } ?: return
        chatEditText.setText(text.dropLast(emoticon.length) + EMOTICONS[emoticon])
    }
}
