/*
 * Handles push payloads marked as dialog notifications. It stores the dialog content in
 * preferences, posts a system notification, and later shows the stored content as a
 * NotificationDialog. The flow is: isDialogNotification checks nType, processDialogNotification
 * saves and sends, showNotificationDialogIfAppropriate reads the record, and
 * NotificationDialog.show clears it through removePendingDialog. Only one pending record is kept
 * under a single key, so a newer valid payload replaces an older one.
 */
package com.brinetia.brinetia.dialogs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brinetia.brinetia.R
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.services.NotificationSender

object NotificationDialogManager {
    private const val DIALOG_NOTIFICATION_NTYPE = "dialogNotification"
    private const val DIALOG_TITLE = "dialog_title"
    private const val DIALOG_BODY = "dialog_body"
    private const val DIALOG_BUTTON = "dialog_button"
    private const val DIALOG_IMAGE_URL = "dialog_image_url"
    /**
     * The same three keys are read from the payload and reused as intent extra names.
     */
    private const val PID = "pid"
    private const val OID = "oid"
    private const val NID = "nid"

    // constants
    private const val SAVED_NOTIFICATION_DIALOG_KEY = "SAVED_NOTIFICATION_DIALOG_KEY"
    private const val DEFAULT_BUTTON_VALUE = "OK"

    @JvmStatic
    fun isDialogNotification(data: Bundle?) : Boolean {
        // A null bundle or missing nType gives "", which never matches.
        val nType = data?.getString("nType") ?: ""
        return DIALOG_NOTIFICATION_NTYPE == nType
    }

    @JvmStatic
    fun processDialogNotification(context: Context, data: Bundle?, title: String, body: String) {
        val messageData: Bundle? = data
        // A null bundle does nothing at all: nothing is saved and no notification is posted.
        if (messageData != null) {
            saveDialogInfo(messageData)
            // The notification is sent even when saveDialogInfo stored nothing.
            sendNotification(context, messageData, title, body)
        }
    }

    private fun saveDialogInfo(data: Bundle) {
        val title = data.getString(DIALOG_TITLE) ?: ""
        val body = data.getString(DIALOG_BODY) ?: ""
        // A missing button falls back to "OK", and a missing image URL falls back to "", which
        // NotificationDialog treats as no image.
        val button = data.getString(DIALOG_BUTTON) ?: DEFAULT_BUTTON_VALUE
        val imageUrl = data.getString(DIALOG_IMAGE_URL) ?: ""

        // Title and body must both be non-empty; otherwise nothing is written and any earlier
        // record is left in place.
        if(title.isNotEmpty() && body.isNotEmpty()) {
            val dialog = NotificationDialogData(title, body, button, imageUrl)
            PrefUtils.saveObject(SAVED_NOTIFICATION_DIALOG_KEY, dialog)
        }
    }

    private fun sendNotification(context: Context, data: Bundle, title: String, body: String){
        val pid = data.getString(PID) ?: ""
        val oid = data.getString(OID) ?: ""
        val nid = data.getString(NID) ?: ""
        val intent =
            //If a pid is received, the notification opens the details of that game
            if(pid.isNotEmpty()) {
                Intent(context, GameDetails::class.java)
                    .putExtra(PID, pid)
                    .putExtra(OID, oid)
                    .putExtra(NID, nid)
            }
            //else, the notification opens the main screen
            else{
                Intent(context, MainActivity::class.java)
            }

        // The notification uses the title and body passed in by the caller, not the dialog_title
        // and dialog_body fields from the payload.
        NotificationSender()
            .sendBrinetiaNotification(context,
                title,
                body,
                context.getString(R.string.brinetia_channel),
                124,
                intent,
                null)
    }

    fun removePendingDialog(){
        // Stores null under the same key that showNotificationDialogIfAppropriate reads.
        PrefUtils.saveToPrefs(SAVED_NOTIFICATION_DIALOG_KEY, null)
    }

    fun showNotificationDialogIfAppropriate(context: Context){
        val dialog = PrefUtils.getObject(SAVED_NOTIFICATION_DIALOG_KEY, NotificationDialogData::class.java)
        // No other condition is checked; any stored record produces a dialog.
        if(dialog != null){
            NotificationDialog(context, dialog.title, dialog.body, dialog.button, dialog.imageUrl).show()
        }
    }

    /**
     * This is the record saved by saveDialogInfo and read back with this class as the target type.
     */
    data class NotificationDialogData(val title: String,
                                      val body: String,
                                      val button: String,
                                      val imageUrl: String)

}
