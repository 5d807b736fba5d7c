/*
 * Implements CopyText as a stateless singleton: it fills the text view with the value and sets a
 * click listener on the surrounding layout.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.extensions.copyTextToClipboard

object CopyTextImpl : CopyText {

    override fun setUpCopyText(
        context: Context,
        copyTextView: BrinetiaTextView,
        copyComponent: ConstraintLayout,
        label: String,
        valueToCopy: String,
        toastMessage: String
        ) {

        copyTextView.apply {
            text = valueToCopy
            isClickable = true
        }

        // The listener captures valueToCopy at setup, so later edits to the text view do not
        // change what is copied.
        copyComponent.setOnClickListener {
            context.copyTextToClipboard(label, valueToCopy)
            Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show()
        }
    }

}
