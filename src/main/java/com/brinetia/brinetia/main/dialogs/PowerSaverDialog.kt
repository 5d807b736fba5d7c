/*
 * Warns the user that battery saver is on and offers a way into the system battery saver settings.
 * The companion's shouldShowPowerSaver decides whether to show it: power save mode must be on, and
 * more than a day must have passed since the time saved under POWER_SAVER_TIME_KEY. The init block
 * builds the view and hands it to the inherited dialogBuilder. Only the negative button saves that
 * time.
 */
package com.brinetia.brinetia.main.dialogs

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.stringutils.StringHelper

class PowerSaverDialog(context: Activity) : GenericDialog(context, "POWER_SAVER") {


    //region initialization
    private val preventCancel = true

    init {
        val dialogView = View.inflate(context, R.layout.dialog_power_saver, null)

        setUpForPowerSaverMode(dialogView)

        dialogBuilder.setView(dialogView)
    }
    //endregion

    //region override

    /** defined in parent **/
    override fun shouldPreventCancel(): Boolean = preventCancel
    //endregion

    //region setUpForPowerSaverMode
    /**
     * sets up the dialog for a power saver message
     */
    private fun setUpForPowerSaverMode(dialogView: View) {
        val openSettingsClick: ClickableSpan =
                object : ClickableSpan() {
                    override fun onClick(textView: View) {
                        // The battery saver settings action needs API 22, so on older devices a
                        // tap on the link does nothing.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
                            return

                        // startActivity throws if no activity handles the intent. The catch stops
                        // a tap from crashing the app, and the analytics event is logged only
                        // after a successful start.
                        try {
                            val powerSettingsIntent = Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
                            context.startActivity(powerSettingsIntent)
                            Analytics.logEvent("POWER_SAVER_SETTINGS")
                        } catch (e: Exception) {
                            //no power settings for some reason
                        }
                    }
                }

        val message: TextView? = dialogView.findViewById(R.id.message)
        if (message != null) {
            message.text = StringHelper.insertColoredStrings(
                    message.context,
                    message.context.getString(R.string.power_saver_warning),
                    listOf(message.context.getString(R.string.power_saver_mode)),
                    listOf(openSettingsClick),
                    R.attr.dialogWarning,
                    false
            )
            // Without LinkMovementMethod, the ClickableSpan in the text would get no taps.
            message.movementMethod = LinkMovementMethod.getInstance()
        }

        val positive: TextView = dialogView.findViewById(R.id.positive)
        positive.setText(R.string.got_it_confirm)
        setPositiveClickListener(positive, View.OnClickListener() {
            // Uses the same API 22 guard and catch as the link, but the dialog is dismissed
            // whether or not settings opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    val powerSettingsIntent = Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
                    positive.context.startActivity(powerSettingsIntent)
                } catch (e: Exception) {
                    //no power settings for some reason
                }
            }
            dismiss()
        })

        val negative: TextView = dialogView.findViewById(R.id.negative)
        negative.setText(R.string.power_saver_gone)
        setNegativeClickListener(negative, View.OnClickListener() {
            // The time is stored as a string and read back through PrefUtils.getLong, so the
            // dialog stays hidden for at least ONE_DAY afterwards.
            PrefUtils.saveToPrefs(
                    POWER_SAVER_TIME_KEY,
                    System.currentTimeMillis().toString()
            )
            dismiss()
        })
    }
    //endregion

    //region statics
    companion object {
        /**
         * 1000 ms × 60 × 60 × 24 = 86,400,000 ms.
         */
        private const val ONE_DAY: Long = 1000 * 60 * 60 * 24
        private const val POWER_SAVER_TIME_KEY = "power_saver_time_key"

        /**
         * helper function
         * returns true if we are in power saver mode
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private fun isPowerSaveModeOn(context: Context?): Boolean {
            // A null context gives a null manager, which makes the check false.
            val powerManager = context?.getSystemService(Context.POWER_SERVICE) as PowerManager?
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && powerManager != null && powerManager.isPowerSaveMode)
        }

        /**
         * returns true if we should show dialog
         * will show once a day
         */
        fun shouldShowPowerSaver(context: Context): Boolean {
            val nowTime = System.currentTimeMillis()
            // The comparison is strictly greater: if the time was saved at T, this returns false
            // at T + 86,400,000 and true one millisecond later, provided battery saver is still
            // on.
            return (isPowerSaveModeOn(context) && (nowTime - PrefUtils.getLong(POWER_SAVER_TIME_KEY)) > ONE_DAY)
        }
    }
    //endregion
}
