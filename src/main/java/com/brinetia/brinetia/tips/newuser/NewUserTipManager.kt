/*
 * Runs a two-day tip sequence for new users and keeps all its state as PrefUtils booleans.
 * handleTips does nothing unless the "new_user_tips" feature is enabled; otherwise it schedules a
 * single alarm for a newish user and then shows whichever tip dialog is pending.
 * showTipNotificationIfAppropriate posts the day-1 notification on its first call, marks the day-1
 * dialog as pending and arms another alarm; later calls post the day-2 notification and mark the
 * day-2 dialog. The notification path sets the dialog flags, and the next handleTips call shows
 * the dialog and clears its flag.
 */
package com.brinetia.brinetia.tips.newuser

import android.content.Context
import com.brinetia.brinetia.R
import com.brinetia.brinetia.dialogs.MainImageDialog
import com.brinetia.brinetia.factories.NotificationFactory
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.receivers.AlarmReceiver
import com.brinetia.brinetia.tips.TipsModel
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.utils.FeatureManager
import java.util.Calendar

object NewUserTipManager {

    private const val TWELVE_FOUR_HOURS_IN_MS = 43_200_000
    private const val TWENTY_FOUR_HOURS_IN_MS = 86_400_000

    private const val DAY_1_NOTIFICATION_SHOWN = "day_1_notification_shown"
    private const val NOTIFICATIONS_SCHEDULED = "notifications_scheduled"
    private const val SHOW_DAY_1_DIALOG = "show_day_1_dialog"
    private const val SHOW_DAY_2_DIALOG = "show_day_2_dialog"

    private const val DIALOG_D1_ID = "new_user_dialog_day_1"
    private const val DIALOG_D2_ID = "new_user_dialog_day_2"

    /**
     * Takes the time left until tonight's midnight and adds twelve hours. At 15:00, 54,000,000 ms
     * have passed since midnight, so 86,400,000 − 54,000,000 = 32,400,000 ms remain; adding
     * 43,200,000 gives 75,600,000 ms, which lands on noon tomorrow.
     */
    private fun getMillisUntilNoonTomorrow(): Long {
        val nowCal = Calendar.getInstance()
        // A fresh instance carries the current seconds and milliseconds, so these are zeroed
        // separately to reach exactly today's midnight.
        val todayCal = Calendar.getInstance().apply {
            set(
                nowCal.get(Calendar.YEAR),
                nowCal.get(Calendar.MONTH),
                nowCal.get(Calendar.DAY_OF_MONTH),
                0,
                0
            )
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val currentTime = nowCal.timeInMillis
        val midnightTime = todayCal.timeInMillis
        // Holds the time already elapsed since today's midnight, not the time remaining.
        val msUntilMidnight = currentTime - midnightTime
        val msUntilMidnightTomorrow = TWENTY_FOUR_HOURS_IN_MS - msUntilMidnight
        return msUntilMidnightTomorrow + TWELVE_FOUR_HOURS_IN_MS
    }

    private fun scheduleTipNotificationIfAppropriate(context: Context, user: User) {
        if (user.isNewishUser && !PrefUtils.getBoolean(NOTIFICATIONS_SCHEDULED)) {
            // The flag is written before the alarm is set, so later calls never schedule again,
            // even for a user who is still newish.
            PrefUtils.saveBooleanToPrefs(NOTIFICATIONS_SCHEDULED, true)
            AlarmReceiver().setAlarm(context, 19, getMillisUntilNoonTomorrow())
        }
    }

    private fun showDay1Dialog(context: Context) {
        val tip = TipsModel.getTipData(context, 0)
        showTipDialog(context, tip, DIALOG_D1_ID)
    }

    private fun showDay2Dialog(context: Context) {
        val tip = TipsModel.getTipData(context, 1)
        showTipDialog(context, tip, DIALOG_D2_ID)
    }

    private fun showTipDialog(context: Context, tip: TipsModel.TipData, dialogId: String) {
        MainImageDialog(
            context,
            context.getString(R.string.new_user_tip_title),
            tip.text,
            context.getString(R.string.got_it_caps),
            dialogId = dialogId
        ).apply {
            ImageHelper.displayImageFromUrl(tip.url, mainImage,) { show() }
        }
    }

    private fun showTipDialogIfAppropriate(context: Context) {

        val showDay1Dialog = PrefUtils.getBoolean(SHOW_DAY_1_DIALOG)
        val showDay2Dialog = PrefUtils.getBoolean(SHOW_DAY_2_DIALOG)

        // If both flags are pending, only the day-2 tip is shown and both flags are cleared. With
        // day-1 only, that tip is shown, its flag is cleared and the early return skips the day-2
        // clear. With day-2 only, that tip is shown and its flag is cleared. If neither is set,
        // nothing happens.
        if (showDay1Dialog && showDay2Dialog) {
            showDay2Dialog(context)
            PrefUtils.saveToPrefs(SHOW_DAY_1_DIALOG, null)
        } else if (showDay1Dialog) {
            showDay1Dialog(context)
            PrefUtils.saveToPrefs(SHOW_DAY_1_DIALOG, null)
            return
        } else if (showDay2Dialog) {
            showDay2Dialog(context)
        } else {
            return
        }

        PrefUtils.saveToPrefs(SHOW_DAY_2_DIALOG, null)
    }

    fun handleTips(context: Context, user: User) {
        val feature = FeatureManager.getFeature("new_user_tips")
        if (!feature.enabled) {
            return
        }

        scheduleTipNotificationIfAppropriate(context, user)
        showTipDialogIfAppropriate(context)
    }

    fun showTipNotificationIfAppropriate(context: Context) {
        if (!PrefUtils.getBoolean(DAY_1_NOTIFICATION_SHOWN)) {
            NotificationFactory.createDay1NewUserTipNotification(context).show(context)
            PrefUtils.saveBooleanToPrefs(DAY_1_NOTIFICATION_SHOWN, true)
            PrefUtils.saveBooleanToPrefs(SHOW_DAY_1_DIALOG, true)
            // Arms another alarm for noon the next day, the same call handleTips makes.
            AlarmReceiver().setAlarm(context, 19, getMillisUntilNoonTomorrow())
        } else {
            NotificationFactory.createDay2NewUserTipNotification(context).show(context)
            PrefUtils.saveBooleanToPrefs(SHOW_DAY_2_DIALOG, true)
        }
    }
}
