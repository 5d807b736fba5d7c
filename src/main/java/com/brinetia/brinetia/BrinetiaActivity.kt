/*
 * Base activity that applies the app theme, keeps the app's foreground flag and context current,
 * and logs each lifecycle step under the concrete subclass's name. onCreate applies the theme and
 * then runs the shared initialisation. onResume compares the theme captured at apply time with the
 * current one. If they differ and the theme is not locked, it recreates the activity. Otherwise it
 * repeats the initialisation, sends a throttled server ping and shows global dialogs.
 */
package com.brinetia.brinetia

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.analytics.AppsflyerManager
import com.brinetia.brinetia.dialogs.DialogManager
import com.brinetia.brinetia.fraud.FraudUtils
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.notifications.OrderRetentionNotificationManager
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.ScreenUtils

abstract class BrinetiaActivity : AppCompatActivity() {

    companion object{
        /**
         * One minute in milliseconds. mLastBrinetiaPing is an instance field, so the throttle
         * applies per activity instance, not app-wide.
         */
        private val MIN_TIME_BETWEEN_PINGS = (60 * 1000).toLong()
    }

    private var mLastBrinetiaPing = 0L
    /**
     * True from onResume until onPause.
     */
    var active = false
    /**
     * Theme resource id from the last applyTheme call. It stays 0 when the theme is locked, which
     * is why onResume tests isThemeLocked first.
     */
    private var currentTheme = 0

    /**
     * Runs from both onCreate and onResume, so every step here must tolerate repeating.
     */
    private fun initializeActivity(){
        AppManager.setForeground(true)
        AppManager.setContext(this)
        ScreenUtils.changeNavBarColor(this, window, R.attr.colorNavigationBar)
        AppsflyerManager.mapAndSendAttributionInfo(this)
        if(FraudUtils.isDebuggable(this)){
            AppManager.commitSuicide()
        }
    }

    private fun suspendActivity(){
        AppManager.setForeground(false)
    }

    /**
     * Called in onCreate after super.onCreate, so it runs before a subclass's setContentView and
     * the theme reaches the inflated views.
     */
    protected open fun applyTheme(){
        if (isThemeLocked()){
            return
        }
        currentTheme = AppManager.getCurrentTheme()
        setTheme(currentTheme)
    }

    protected open fun isThemeLocked(): Boolean{
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme goes first so that the attribute passed to changeNavBarColor resolves against
        // it.
        applyTheme()
        initializeActivity()
        Analytics.logEvent(this.javaClass.simpleName, "_CREATE",this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Analytics.logEvent(this.javaClass.simpleName, "_DESTROY",this)
    }

    override fun onPause() {
        super.onPause()
        active = false
        suspendActivity()
        Analytics.logEvent(this.javaClass.simpleName, "_PAUSE",this)
    }

    override fun onResume() {
        super.onResume()
        active = true
        // For example, if 5 was applied but 7 is now current, recreate rebuilds the activity,
        // onCreate applies 7, and this pass skips the ping and dialogs.
        if(isThemeLocked() || currentTheme == AppManager.getCurrentTheme()){
            initializeActivity()
            pingServer()
            OneTimeClickListener.reset(this)
            Analytics.logEvent(this.javaClass.simpleName, "_RESUME",this)
            DialogManager.showGlobalDialogs()

        }else{
            recreate()
        }

    }

    fun pingServer(){
        // Wall-clock time; mLastBrinetiaPing starts at 0, so the first ping fires once a local
        // user exists.
        val now = (System.currentTimeMillis())

        // The comparison is strict: with the last ping at 100000, a call at 160000 is skipped and
        // one at 160001 sends.
        if ((now - mLastBrinetiaPing > MIN_TIME_BETWEEN_PINGS) && UserManager.localUser() != null){
            mLastBrinetiaPing = now
            Analytics.logEvent("BRINETIA_PING",this)
            CommunicationManager.getInstance().pingGameRooms(this, "")
            OrderRetentionNotificationManager.cancelNotification(this)
        }
    }
}
