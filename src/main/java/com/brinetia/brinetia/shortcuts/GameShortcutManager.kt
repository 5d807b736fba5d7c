/*
 * Requests home-screen pinned shortcuts for a game and refreshes the ones already pinned.
 * createShortcut gets the next free id from getShortcutId, registers a one-shot receiver behind
 * the PendingIntent that requestPinShortcut fires once the pin succeeds, then loads the icon on an
 * IO coroutine and either requests the pin or reports the failure. updateShortcuts scans pinned
 * shortcuts, rebuilds those that ShortcutViewModel marks as stale, and pushes them in one batch.
 * The companion holds a game to launch on resume that expires a minute after it is set.
 */
package com.brinetia.brinetia.shortcuts

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Build
import android.os.Bundle

import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting

import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@SuppressLint("NewApi")
class GameShortcutManager(private val context: Context, private val feature: FeatureManager.Features.Feature) {

    /**
     * Null below Android O or when the launcher cannot pin, in which case createShortcut and
     * updateShortcuts do nothing.
     */
    private val shortcutManager: ShortcutManager? = getShortcutManager(context)

    fun createShortcut(game: Game, showErrorDialog: Boolean = true) {

        val shortcutViewModel = ShortcutViewModel(shortcutManager, feature, game)

        // Returning here, before the receiver is registered, leaves nothing behind when pinning is
        // not possible.
        if (shortcutManager == null || !shortcutViewModel.allowedForGame) return

        // Example: with "123~sc0" and "123~sc2" pinned, this gives id "123~sc3" and size 2.
        val (shortcutId, size) = getShortcutId(game.packageNumber)

        val extras = Bundle()
        extras.putString("PID", game.packageNumber)
        extras.putInt("COUNT", size)
        extras.putString("CONTEXT", context.javaClass.simpleName)

        // The receiver must exist before the pin request, or the launcher's broadcast could arrive
        // with no one listening.
        val pinnedShortcutCallback = setUpIntentCallback(context, shortcutId, extras)

        GlobalScope.launch(Dispatchers.IO) {
            // A null icon means no pin request is made, only the failure event and the optional
            // dialog.
            ImageLoader.getIconFromUrl(context, game.imgURL).also { icon ->
                if (icon != null) {
                    Analytics.logEvent("SHORTCUT_DIALOG_VIEW", extras)
                    val shortcutInfo = shortcutViewModel.generateShortcutInfo(
                            context, shortcutId, icon)
                    shortcutManager.requestPinShortcut(shortcutInfo, pinnedShortcutCallback.intentSender)
                } else {
                    if (showErrorDialog) {
                        // The dialog touches UI, so it is posted to the main thread rather than
                        // shown from the IO coroutine.
                        GlobalScope.launch(Dispatchers.Main) {
                            BrinetiaErrorDialog.createBrinetiaErrorDialog(context, ErrorResponses.SHORTCUT_ICON_LOAD_ERROR);
                        }
                    }
                    Analytics.logEvent("SHORTCUT_LOAD_FAILED", extras)
                }
            }
        }
    }

    private fun setUpIntentCallback(context: Context, action: String, bundle: Bundle): PendingIntent {

        context.applicationContext.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Unregistering on the first matching broadcast keeps SHORTCUT_ADD from being
                // logged more than once for this id.
                if (action == intent?.action) {
                    Analytics.logEvent("SHORTCUT_ADD", bundle)
                    context?.unregisterReceiver(this)
                }
            }
        }, IntentFilter(action), null, null, Context.RECEIVER_NOT_EXPORTED)

        // Only reached from O on (createShortcut needs a ShortcutManager). The callback goes to this
        // app alone, and Android 12+ requires the mutability flag.
        return PendingIntent.getBroadcast(context, 0,
                Intent(action).setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE)
    }

    // Next free shortcut id for the game, and how many of its shortcuts are already pinned
    @RequiresApi(Build.VERSION_CODES.N_MR1)
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun getShortcutId(pid: String): Pair<String, Int> {

        // The "~sc" after the pid keeps pid "1" from matching shortcuts of pid "12".
        val pinnedShortcuts = shortcutManager?.pinnedShortcuts.orEmpty()
                .filter { it.id.startsWith("$pid$SHORTCUT_ID_SUFFIX") }

        val largestId = pinnedShortcuts.map {
                    // Takes the text after the first "~sc"; a non-numeric tail counts as 0.
                    it.id.substringAfter(SHORTCUT_ID_SUFFIX).toIntOrNull() ?: 0
                }
                .maxOrNull()

        // With nothing pinned, maxOrNull is null, so the id ends in "~sc0" and the count is 0.
        return Pair("$pid$SHORTCUT_ID_SUFFIX${largestId?.plus(1) ?: 0}", pinnedShortcuts.size)
    }

    fun updateShortcuts() {
        GlobalScope.launch(Dispatchers.IO) {
            val pinnedShortcuts = shortcutManager?.pinnedShortcuts ?: return@launch
            val shortcutsToUpdate = arrayListOf<ShortcutInfo>()

            pinnedShortcuts.forEach { shortcutInfo ->
                val pid = shortcutInfo.intent?.getStringExtra("pid") ?: return@forEach
                val game = GameManager.getInstance().getGame(pid) ?: return@forEach

                val shortcutViewModel = ShortcutViewModel(shortcutManager, feature, game)
                if (!shortcutViewModel.shouldUpdateShortcut(shortcutInfo)) return@forEach

                val icon = ImageLoader.getIconFromUrl(context, game.imgURL) ?: return@forEach
                // Reusing the existing id makes updateShortcuts replace the pinned shortcut in
                // place.
                shortcutsToUpdate.add(shortcutViewModel.generateShortcutInfo(context, shortcutInfo.id, icon))
            }

            // Skips both the system call and the analytics event when nothing is stale.
            if (shortcutsToUpdate.isNotEmpty()) {
                val extras = Bundle()
                extras.putInt("COUNT", shortcutsToUpdate.size)
                Analytics.logEvent("SHORTCUT_UPDATE", extras)
                shortcutManager?.updateShortcuts(shortcutsToUpdate)
            }
        }
    }

    companion object {

        const val GAME_ICON_EXTRA = "game_icon_url"
        const val LAUNCH_TYPE_SHORTCUT = "from_shortcut";

        private const val SHORTCUT_ID_SUFFIX = "~sc"
        private const val LAUNCH_TIMEOUT = 1000 * 60 //1 minute timeout

        /**
         * At 0, the getter returns null until the first assignment.
         */
        private var launchOnResumeTimeout: Long = 0
        var launchOnResume: Game? = null
            get() {
                // Expires 60000 ms after the last set; assigning null also restarts the timer.
                if (launchOnResumeTimeout + LAUNCH_TIMEOUT < System.currentTimeMillis()) {
                    return null
                }
                return field
            }
            set(value) {
                field = value
                launchOnResumeTimeout = System.currentTimeMillis()
            }

        fun getShortcutManager(context: Context): ShortcutManager? {

            if (AppManager.getAndroidSdkVersion() < Build.VERSION_CODES.O) return null

            val shortcutManager = context.getSystemService(ShortcutManager::class.java)

            if (!shortcutManager.isRequestPinShortcutSupported) return null

            return shortcutManager
        }
    }
}
