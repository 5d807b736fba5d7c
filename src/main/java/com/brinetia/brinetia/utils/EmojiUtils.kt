package com.brinetia.brinetia.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.brinetia.brinetia.chat.chatviews.ChatEditText

/**
 * The app's emoji: text emoticons such as ":)" stand for them.
 */
object EmojiUtils {
    private val EMOTICONS = linkedMapOf(
        ":-)" to "🙂", ":)" to "🙂", ":-(" to "🙁", ":(" to "🙁", ":D" to "😀", ";)" to "😉",
        ":P" to "😛", ":O" to "😮", "<3" to "❤️"
    )
    /**
     * The watcher of the fields that take emoji (chat, bio): emoji typed or picked from the app's
     * sheet stay in the text as they are.
     */
    @JvmStatic
    fun getTextWatcher(editText: EditText): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {}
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
