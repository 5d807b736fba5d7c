package com.brinetia.brinetia.dialogs

import android.content.Context

import androidx.constraintlayout.widget.ConstraintLayout

import com.brinetia.common.text.BrinetiaTextView

/**
 * Interface to set up a text field whose value can be copied to the clipboard
 */
interface CopyText {

    /**
     * Method to setup a clickable TextView that when clicked will copy the given value to
     * the clipboard.
     *
     * @param label : The label provided to the clipData
     *
     * @param copyTextView : the TextView showing the value to copy.
     * @param copyComponent : The component (typically viewGroup), needing the OnClick listener.
     *
     * @param toastMessage : set toast message to show when text is copied.
     */
    fun setUpCopyText(
        context: Context,
        copyTextView: BrinetiaTextView,
        copyComponent: ConstraintLayout,
        label: String,
        valueToCopy: String,
        toastMessage: String
    )
}
