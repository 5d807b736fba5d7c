package com.brinetia.brinetia.dialogs

import android.content.Context

/**
 * Shows the outcome of an email link (verification or newsletter confirmation) that was stored
 * while the app was away; see DialogManager.showGlobalDialogs.
 */
interface EmailResult {
    fun showSuccessDialog(context: Context)
    fun showErrorDialog(context: Context)
    fun showPreviousSuccessDialog(context: Context)
}
