/*
 * Holds the current install tip in LiveData and rotates it on a timer on the main looper. The
 * first tip is published at construction. viewingTips schedules a repeating task that advances the
 * model's index, publishes the new tip and reschedules itself until doneViewingTips clears the
 * handler.
 */
package com.brinetia.brinetia.tips

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.brinetia.brinetia.utils.FeatureManager

class InstallTipsViewModel(
    private val context: Context,
    private val tipsModel: TipsModel,
    installTipsFeature: FeatureManager.Features.Feature
) {
    //Observe this value for current tip updates
    val currentTip = MutableLiveData<TipsModel.TipData>()
    //Milliseconds before rotating to new tip
    private val rotationTime: Long
    private val mainHandler: Handler
    private val repeatingIncrementTipTask: Runnable

    init {
        currentTip.value = tipsModel.getInstallTipData(context)

        rotationTime = installTipsFeature.getLongParam("rotate_time_ms", DEFAULT_ROTATE_TIME)

        mainHandler = Handler(Looper.getMainLooper())
        repeatingIncrementTipTask = object : Runnable {
            override fun run() {
                tipsModel.incrementInstallTipIndex(context)
                currentTip.value = tipsModel.getInstallTipData(context)
                // Reposting itself keeps the rotation going every rotationTime milliseconds.
                mainHandler.postDelayed(this, rotationTime)
            }
        }
    }

    fun doneViewingTips() {
        // Passing null removes every callback and message posted through this handler, including
        // the pending rotation.
        mainHandler.removeCallbacksAndMessages(null)
    }

    fun viewingTips() {
        mainHandler.postDelayed(repeatingIncrementTipTask, rotationTime)
    }

    companion object {
        private const val DEFAULT_ROTATE_TIME = 5000L //Milliseconds
    }
}
