/*
 * Runs the native checks in a background AsyncTask and packs each positive check into one Int bit
 * mask. Back on the main thread, it logs timing events and sends the mask to CommunicationManager
 * if the mask differs from the stored value or the stored check time is more than a day old.
 * RootResultCallback receives the mask and end time. isDeviceRooted reads the stored mask under
 * ROOT_CHECK_RESULT.
 */
package com.brinetia.brinetia.mars

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.PrefUtils

object MarsRoverManager {

    const val ROOT_CHECK_RESULT = "salt_bf00ff"
    const val LAST_ROOT_CHECK_TIME = "salt_bf00ff_reset_time"

    /**
     * 256 is 1 shl CH_TYPE_BUSYBOX_BINARY (8), which is the whole mask when busybox is the only
     * positive check.
     */
    private const val ONLY_BUSYBOX_FAIL = 256

    class ExplorationTask(private val onFinish: (result: Int) -> Unit) : AsyncTask<Void, Void, Int>() {
        override fun doInBackground(vararg params: Void?): Int {
            // If the library cannot load, no check runs and the result is 0, which reads as not
            // rooted.
            var result = 0
            if (!MarsRover.isLibraryLoaded()) return result
            // Each index is distinct, so adding works like a bitwise or: positive TEST_KEYS (0)
            // and SU_BINARY (7) give 1 + 128 = 129.
            for (i in MarsRover.checkList) {
                // Cancellation returns the bits gathered so far, not 0.
                if (isCancelled) return result
                try {
                    // A 150 ms pause comes before each check, so the thirteen checks take at least
                    // 1.95 s.
                    Thread.sleep(150)
                } catch (e: InterruptedException) {
                }
                // Each positive check sets the bit at its check type index
                result += (if (when (i) {
                        MarsRover.CH_TYPE_TEST_KEYS -> MarsRover.getMove1()
                        MarsRover.CH_TYPE_DEV_KEYS -> MarsRover.getMove2()
                        MarsRover.CH_TYPE_NON_RELEASE_KEYS -> MarsRover.getMove3()
                        MarsRover.CH_TYPE_DANGEROUS_PROPS -> MarsRover.getMove4()
                        MarsRover.CH_TYPE_PERMISSIVE_SELINUX -> MarsRover.getMove5()
                        MarsRover.CH_TYPE_SU_EXISTS -> MarsRover.getMove6()
                        MarsRover.CH_TYPE_SUPER_USER_APK -> MarsRover.getMove7()
                        MarsRover.CH_TYPE_SU_BINARY -> MarsRover.getMove8()
                        MarsRover.CH_TYPE_BUSYBOX_BINARY -> MarsRover.getMove9()
                        MarsRover.CH_TYPE_XPOSED -> MarsRover.getMove10()
                        MarsRover.CH_TYPE_RESETPROP -> MarsRover.getMove11()
                        MarsRover.CH_TYPE_WRONG_PATH_PERMISSION -> MarsRover.getMove12()
                        MarsRover.CH_TYPE_HOOKS -> MarsRover.getMove13()
                        else -> false
                    }) 1 shl i else 0)
            }

            return result
        }

        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)
            // The !! cannot fail because doInBackground always returns a non-null Int.
            onFinish(result!!)
        }
    }

    fun checkForRoot(context: Context) {
        // The start time is taken before execute, so TIME_TAKEN includes queueing and the sleeps.
        val startTime: Long = System.currentTimeMillis()
        val asyncTask = ExplorationTask { result: Int ->
            val endTime = System.currentTimeMillis()
            val timeTaken = endTime - startTime
            val blob = Bundle()
            blob.putLong("TIME_TAKEN", timeTaken)
            Analytics.logEvent("OBFUSCATED_EVENT_D", blob, context)
            // This event fires for any set bit, busybox-only included, unlike isDeviceRooted.
            if (result > 0)
                Analytics.logEvent("OBFUSCATED_EVENT_X", blob, context)
            val existingResult = PrefUtils.getInt(ROOT_CHECK_RESULT)
            val lastCheckTime = PrefUtils.getLong(LAST_ROOT_CHECK_TIME)
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            if (existingResult != result || endTime > lastCheckTime + 24 * 60 * 60 * 1000) {
                CommunicationManager.getInstance().updateRootResult(
                    context,
                    result,
                    RootResultCallback(result, endTime)
                )
            }
        }
        asyncTask.execute()
    }

    fun isDeviceRooted(): Boolean {
        val result = PrefUtils.getInt(ROOT_CHECK_RESULT)
        // A busybox-only result counts as not rooted: 256 gives false, while 257 gives true.
        return result > 0 && result != ONLY_BUSYBOX_FAIL
    }
}
