package com.brinetia.brinetia.emoji

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * A dialog with the emoji grid. The picked emoji goes to the listener set by setOnEmojiClicked;
 * the listener dismisses the dialog.
 */
class EmojiDialog : DialogFragment() {
    private var onEmojiClicked: ((String) -> Unit)? = null
    private var hostActivity: Activity? = null

    fun setOnEmojiClicked(listener: (String) -> Unit) {
        onEmojiClicked = listener
    }

    fun setActivity(activity: Activity) {
        hostActivity = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return emojiGrid(hostActivity ?: requireContext()) { emoji -> onEmojiClicked?.invoke(emoji) }
    }
}
