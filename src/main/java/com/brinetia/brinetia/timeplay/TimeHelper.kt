package com.brinetia.brinetia.timeplay

import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.services.TimeService
import com.brinetia.common.game.TimeTracking
import org.json.JSONArray
import java.util.Calendar

/**
 * Play-time tracking helpers: starting the time service, reading the app in the foreground (usage
 * access), listing the installed apps for the game fetch, and reporting play time.
 */
object TimeHelper {
    /** Set to "1" when the user turned play-time tracking off in the settings. */
    const val TIME_SERVICE_KEY = "TIME_SERVICE_KEY"
    private const val INSTALLED_APPS_KEY = "installedApps"
    private const val INSTALLED_APPS_UPDATED_KEY = "installed_apps_updated"
    private const val FOREGROUND_WINDOW = 60 * 60 * 1000L

    /**
     * Starts the time service unless the user turned tracking off. With fromGameLaunch and pid,
     * the service tracks that game as just launched.
     */
    @JvmStatic
    @JvmOverloads
    fun startTimeService(context: Context, fromGameLaunch: Boolean, pid: String? = null) {
        if (PrefUtils.getFromPrefs(TIME_SERVICE_KEY, null) == "1") return
        val intent = Intent(context, TimeService::class.java)
            .putExtra(TimeService.FROM_GAME_LAUNCH, fromGameLaunch)
            .putExtra(TimeService.PID, pid)
        try {
            context.startService(intent)
        } catch (e: IllegalStateException) {
            // not allowed to start a service from the background; the next resume starts it
        }
    }

    /**
     * The package of the app in the foreground, from the usage events of the last hour; this app's
     * own package while one of its screens is shown and the events say nothing; else "".
     */
    @JvmStatic
    fun getCurrentApp(context: Context): String {
        var current = ""
        val usage = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
        if (usage != null) {
            val now = System.currentTimeMillis()
            val events = usage.queryEvents(now - FOREGROUND_WINDOW, now)
            val event = UsageEvents.Event()
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(event)
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    current = event.packageName ?: ""
                } else if (event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND && event.packageName == current) {
                    current = ""
                }
            }
        }
        if (current.isEmpty() && AppManager.getForeground()) {
            current = context.packageName
        }
        return current
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }

    /**
     * The user's installed apps (not system apps), for the game fetch: [0] the JSON array of their
     * package names sent to the server, [1] the same list as stored locally to notice new installs.
     * Null when the apps cannot be read. Reads the package manager, so call it off the main thread.
     */
    @JvmStatic
    fun getAdditionalInstalls(context: Context?): Array<String>? {
        if (context == null) return null
        val apps = TimeTracking.getInstalledApps(context) ?: return null
        val packageManager = context.packageManager
        val names = apps.map { it.name }.filter { name ->
            name != context.packageName && try {
                packageManager.getApplicationInfo(name, 0).flags and ApplicationInfo.FLAG_SYSTEM == 0
            } catch (e: Exception) {
                false
            }
        }.sorted()
        val json = JSONArray(names).toString()
        return arrayOf(json, json)
    }

    /** True when the hour of day now is at least startHour and before endHour. */
    @JvmStatic
    fun nowBetweenTimes(startHour: Int, endHour: Int): Boolean {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return hour in startHour until endHour
    }

    /**
     * Reports the play time to the server (install/addtime); nothing is sent without play time.
     */
    @JvmStatic
    fun sendGameTime(playTime: PlayTime?, campId: String?, firstTime: Boolean, context: Context,
                     callback: BrinetiaHttpResponseHandler) {
        if (playTime == null) return
        (callback as? SendPlayTimeCallback)?.pid = playTime.pid
        CommunicationManager.getInstance().sendGameTimes(context, playTime, campId ?: "", firstTime, callback)
    }

    /**
     * Notices apps installed since the last check: offers among them become installs, and the new
     * package names go to the server (user/apps/batchadd). The check runs off the main thread.
     */
    @JvmStatic
    fun updateInstalledAppStatus(context: Context) {
        val appContext = context.applicationContext
        Thread {
            val installs = getAdditionalInstalls(appContext) ?: return@Thread
            val previous = PrefUtils.getFromPrefs(INSTALLED_APPS_KEY, null)
            val known = previous?.let { jsonToList(it) }?.toSet()
            val current = jsonToList(installs[1])
            val added = if (known == null) emptyList() else current.filter { it !in known }
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                PrefUtils.saveToPrefs(INSTALLED_APPS_KEY, installs[1])
                if (added.isEmpty()) return@post
                val gameManager = GameManager.getInstance()
                added.forEach { gameManager.transformOfferToInstall(it) }
                val lastUpdate = PrefUtils.getLong(INSTALLED_APPS_UPDATED_KEY)
                CommunicationManager.getInstance().batchAdd(appContext, JSONArray(added).toString(), lastUpdate,
                    object : BrinetiaHttpResponseHandler() {
                        override fun onSuccess(response: BrinetiaServerResponse) {
                            PrefUtils.saveToPrefs(INSTALLED_APPS_UPDATED_KEY, System.currentTimeMillis().toString())
                        }
                    })
            }
        }.start()
    }

    private fun jsonToList(json: String): List<String> = try {
        val array = JSONArray(json)
        (0 until array.length()).map { array.optString(it) }
    } catch (e: Exception) {
        emptyList()
    }
}
