/*
 * Shows a FancyErrorDialog built from AutoClickerDialogViewModel, one at a time: a flag shared by
 * all instances makes show return false until the visible one is dismissed.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context

class AutoClickerDialog(context: Context) : FancyErrorDialog(context, AutoClickerDialogViewModel(context), "AUTO_CLICKER_DIALOG") {

    companion object {
        private var isShowing = false
    }

    override fun show(): Boolean {
        if (isShowing) {
            return false
        }
        isShowing = true
        return super.show()
    }

    override fun dismiss() {
        super.dismiss()
        isShowing = false
    }
}
