/*
 * Keeps at most one root-detected error dialog showing at a time: a flag in the companion object,
 * shared by every instance, is set in show and cleared in dismiss.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context

internal class RootDetectedDialog constructor(context: Context) :
    FancyErrorDialog(context, RootDetectedDialogViewModel(context), "ROOT_DETECTED") {

    override fun dismiss() {
        super.dismiss()
        isShowing = false
    }

    override fun show(): Boolean {
        if(isShowing) return false
        isShowing = true
        return super.show()
    }

    companion object {
        private var isShowing: Boolean = false
    }
}
