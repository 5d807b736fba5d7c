/*
 * Renders a chat error row whose text includes a clickable span, coloured with the theme accent,
 * that calls the message's onTryAgain callback when tapped.
 */
package com.brinetia.brinetia.chat.chattiles

import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.chat.ChatMessage
import com.brinetia.brinetia.stringutils.StringTags

class ChatErrorHolder(val view: View) : RecyclerView.ViewHolder(view), ChatHolder {
    private val errorView: TextView = view.findViewById(R.id.error)

    override fun onBind(message: ChatMessage?) {
        val tryAgainClickableText = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // If the message or its callback is null, tapping does nothing.
                message?.onTryAgain?.invoke()
            }
        }

        // Without a context the text is not updated and keeps its previous value.
        view.context?.let {
            errorView.text = StringTags.insertClickable(
                    it,
                    message?.message ?: "",
                    tryAgainClickableText,
                    R.attr.colorAccent
            )
        }
        // The span only receives taps with this movement method set.
        errorView.movementMethod = LinkMovementMethod.getInstance()
    }
}
