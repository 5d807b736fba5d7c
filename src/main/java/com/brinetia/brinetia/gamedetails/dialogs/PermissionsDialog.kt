/*
 * Builds a dialog that asks the user for two permissions, drawing over other apps and usage
 * access, and sends them to the matching system settings screen. The init block inflates one
 * layout and then configures it in order: text, learn-more link, row numbers, hiding a row already
 * granted, animated toggles, buttons and dismiss handling. Which permission PermissionsManager
 * reports as granted decides the row that is hidden, the numbering and where the positive button
 * goes. A shared AnimatorSet plays the toggle animation once show() succeeds and is cancelled when
 * the dialog is dismissed or cancelled.
 */
package com.brinetia.brinetia.gamedetails.dialogs

import android.animation.AnimatorSet
import android.app.Activity
import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.brinetia.common.text.BrinetiaBoldTextView
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.imageutils.MistSwitch
import com.brinetia.brinetia.more.WebActivity
import com.brinetia.brinetia.profile.create.OverlayActivity
import com.brinetia.brinetia.services.OverlayService
import com.brinetia.brinetia.services.UsageAccessService
import com.brinetia.brinetia.signup.permissions.PermissionsManager
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.NumberedListTextView

class PermissionsDialog (context: Context, private val game: Game?): GenericDialog(context, "COMBINED_PERMISSIONS") {

    /**
     * Flipped on each matching app-op callback so that only the first callback after registering a
     * listener acts, and reset to false whenever a new listener is registered.
     */
    private var delayedOn: Boolean = false
    /**
     * The current app-op watcher, kept so it can be unregistered before a new one is added or once
     * the permission change has been handled.
     */
    private var opListener: AppOpsManager.OnOpChangedListener? = null
    private val switcher = AnimatorSet()
    /**
     * One MistSwitch drawable is set on both toggle images, so both toggles always show the same
     * animation frame.
     */
    private val mistSwitch = MistSwitch(context)
    private val circleMove = mistSwitch.circleMove
    private val circleFade = mistSwitch.circleFade
    private val backFade = mistSwitch.backFade

    private val view : View = View.inflate(context, R.layout.dialog_permissions, null)

    init{
        addTextView()
        // Must run after addTextView, because it colors whatever text the learn-more view holds by
        // then, including a replacement string from the feature config.
        setUpLearnMore()
        setUpNumbers()
        hideAPermissionIfNotNeeded()
        setUpToggles()
        setUpButtons()
        setUpDismissListeners()
        dialogBuilder.setView(view)
    }

    /**
     * Each remote string replaces the layout text only when it is non-empty, so a missing or blank
     * parameter keeps the default text from the layout.
     */
    private fun addTextView(){
        val title = view.findViewById<TextView>(R.id.title)
        val permission_1_title = view.findViewById<TextView>(R.id.permission_1_title)
        val permission_1_message = view.findViewById<TextView>(R.id.permission_1_message)
        val permission_2_title = view.findViewById<TextView>(R.id.permission_2_title)
        val permission_2_message = view.findViewById<TextView>(R.id.permission_2_message)
        val learn_more = view.findViewById<TextView>(R.id.learn_more)
        val positive = view.findViewById<TextView>(R.id.positive)
        val negative = view.findViewById<TextView>(R.id.negative)

        val feature = FeatureManager.getFeature("permissions_v2")
        if(feature.getStringParam("permissions_main_title").isNotEmpty())
            title?.text = feature.getStringParam("permissions_main_title")
        if(feature.getStringParam("permissions_overlay_title").isNotEmpty())
            permission_1_title?.text = feature.getStringParam("permissions_overlay_title")
        if(feature.getStringParam("permissions_overlay_message").isNotEmpty())
            permission_1_message?.text = feature.getStringParam("permissions_overlay_message")
        if(feature.getStringParam("permissions_usage_title").isNotEmpty())
            permission_2_title?.text = feature.getStringParam("permissions_usage_title")
        if(feature.getStringParam("permissions_usage_message").isNotEmpty())
            permission_2_message?.text = feature.getStringParam("permissions_usage_message")
        if(feature.getStringParam("permissions_learn_more").isNotEmpty())
            learn_more?.text = feature.getStringParam("permissions_learn_more")
        if(feature.getStringParam("permissions_positive").isNotEmpty())
            positive?.text = feature.getStringParam("permissions_positive")
        if(feature.getStringParam("permissions_negative").isNotEmpty())
            negative?.text = feature.getStringParam("permissions_negative")
    }

    /**
     * Only one row is ever hidden, and overlay is checked first: if both permissions are granted,
     * only the overlay row goes. The divider is hidden with it, but only when a row is hidden.
     */
    private fun hideAPermissionIfNotNeeded() {
        val permissionLayout : ConstraintLayout
        if(PermissionsManager.isOverlayAllowed(context))
            permissionLayout = view.findViewById(R.id.permission_1)
        else if(PermissionsManager.isUsageAccessAllowed(context))
            permissionLayout = view.findViewById(R.id.permission_2)
        else{
            return
        }
        permissionLayout.visibility = View.GONE

        val divider = view.findViewById<View>(R.id.divider_line)
        divider.visibility = View.GONE
    }

    /**
     * Starts OverlayService with the game, then opens the system overlay settings for this
     * package. On API levels below M it stops after starting the service and opens no settings
     * screen, since that settings action is only available from M on.
     */
    private fun sendPositiveToOverlay() {
        Analytics.logEvent("OVERLAY_CLICK")
        val intent = Intent(context, OverlayService::class.java)
        intent.putExtra("game", game)
        context.startService(intent)
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return
        }
        // On Android 8.0/8.1, watch the overlay permission and bring the app back once it is granted
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            val aom = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // Removes any watcher left from an earlier tap, so repeated taps do not stack
            // listeners.
            opListener?.let { aom.stopWatchingMode(it) }
            delayedOn = false
            val listener =
                AppOpsManager.OnOpChangedListener { op, packageName ->
                    if(packageName == context.packageName && AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW == op){
                        // With delayedOn reset to false just above, the first matching callback
                        // flips it to true and goes on; a later callback that flips it back to
                        // false returns early.
                        delayedOn = !delayedOn
                        if(!delayedOn)
                            return@OnOpChangedListener
                        opListener?.let { aom.stopWatchingMode(it) }
                        opListener = null
                        // Only when the app is in the background does it record the accept time
                        // and navigate back; if the app is already in the foreground, the listener
                        // is just removed.
                        if(!AppManager.getForeground()){
                            OverlayActivity.overlayAcceptTimestamp = System.currentTimeMillis()
                            AppManager.goToAppropriateScreen(this.context, true)
                            (context as? Activity?)?.overridePendingTransition(
                                R.anim.left_slide_in,
                                R.anim.right_slide_out
                            )
                        }
                    }
                }
            opListener = listener
            // Passing null as the package watches this op for all packages, which is why the
            // callback compares packageName with our own.
            aom.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, listener)
        }
        try{
            (context as? Activity?)?.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + (context as? Activity?)?.packageName))
            )
            (context as? Activity?)?.overridePendingTransition(
                R.anim.right_slide_in,
                R.anim.left_slide_out
            )
        }catch (event: ActivityNotFoundException){
            // Reached when no activity can handle the overlay settings intent; the event is logged
            // and an error dialog is shown in place of the settings screen.
            Analytics.logEvent("OVERLAY_OPEN_ERROR")
            BrinetiaErrorDialog.createBrinetiaErrorDialog(context, ErrorResponses.OVERLAY_PERMISSION_ERROR)
        }
    }

    /**
     * Does nothing below Lollipop. Otherwise it starts UsageAccessService with the game and opens
     * the usage access settings screen, showing a separate error dialog for a SecurityException
     * and for a missing activity.
     */
    private fun sendPositiveToUsage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return

        val intent = Intent(context, UsageAccessService::class.java)
        intent.putExtra("game", game)
        context.startService(intent)
        try {
            context.startActivity( Intent("android.settings.USAGE_ACCESS_SETTINGS"))
        } catch (event : SecurityException) {
            BrinetiaErrorDialog.createBrinetiaErrorDialog(context, ErrorResponses.USAGE_HUAWEI_ERROR)
        } catch (event : ActivityNotFoundException) {
            BrinetiaErrorDialog.createBrinetiaErrorDialog(context, ErrorResponses.USAGE_NOT_FOUND_ERROR)
        }
        (context as? Activity?)?.overridePendingTransition(
            R.anim.right_slide_in,
            R.anim.left_slide_out
        )
    }

    private fun setUpButtons(){
        val positive = view.findViewById<TextView>(R.id.positive)
        setPositiveClickListener(positive, View.OnClickListener {
            // Routing follows the same check as the hidden row: once overlay is granted the button
            // goes to usage access, otherwise it always goes to overlay first, even if usage
            // access is already allowed.
            if(PermissionsManager.isOverlayAllowed(context))
                sendPositiveToUsage()
            else
                sendPositiveToOverlay()
        })

        val negative = view.findViewById<TextView>(R.id.negative)
        setNegativeClickListener(negative, View.OnClickListener {
            dismiss()
        })
    }

    /**
     * Dismiss and cancel both tell a hosting GameDetails screen and stop the toggle animation, so
     * the animators do not keep updating the shared drawable after the dialog closes.
     */
    private fun setUpDismissListeners() {
        setDismissListener(DialogInterface.OnDismissListener {
            (context as? GameDetails?)?.onDismissDialog()
            switcher.cancel()
        })

        setCancelListener(DialogInterface.OnCancelListener {
            (context as? GameDetails?)?.onDismissDialog()
            switcher.cancel()
        })
    }

    private fun setUpLearnMore(){
        val learnMore = view.findViewById<TextView>(R.id.learn_more)
        if (learnMore != null) {
            // Highlights the terms-and-conditions substring within the current learn-more text
            // using the theme's accent color.
            learnMore.text = StringHelper.insertColoredString(context, learnMore.text as String, context.getString(R.string.terms_and_conditions), R.attr.colorAccent, false)
            learnMore.setOnClickListener {
                val intent = Intent(context, WebActivity::class.java)
                // The terms URL is passed under this exact extra key, which WebActivity is
                // expected to read.
                intent.putExtra("com.brinetia.brinetia.MoreFragment.EXTRA_MESSAGE", context.getString(R.string.terms_url))
                context.startActivity(intent)
            }
        }
    }

    /**
     * Row numbers are created in code with generated ids and attached beside anchor views in each
     * row. Example: with overlay granted, row 1 is hidden and the usage row shows "1"; otherwise
     * the rows show "1" and "2".
     */
    private fun setUpNumbers(){
        val number1 = BrinetiaBoldTextView(context)
        val number2 = BrinetiaBoldTextView(context)
        number1.id = View.generateViewId()
        number2.id = View.generateViewId()
        val numberView = NumberedListTextView(context)
        numberView.setNumberView(number1, 1, view.findViewById<TextView>(R.id.permission_1_number_anchor).id)
        if(PermissionsManager.isOverlayAllowed(context)){
            numberView.setNumberView(number2, 1, view.findViewById<TextView>(R.id.permission_2_number_anchor).id)
        } else{
            numberView.setNumberView(number2, 2, view.findViewById<TextView>(R.id.permission_2_number_anchor).id)
        }
        view.findViewById<ConstraintLayout>(R.id.permission_1).addView(number1)
        view.findViewById<ConstraintLayout>(R.id.permission_2).addView(number2)
    }

    private fun setUpToggles() {
        val switch1 : ImageView? = view.findViewById(R.id.permission_1_switch)
        val switch2 : ImageView? = view.findViewById(R.id.permission_2_switch)
        switch1?.setImageDrawable(mistSwitch)
        switch2?.setImageDrawable(mistSwitch)
        // Each animator update writes its value into the shared drawable and invalidates it on
        // both images, so the toggles redraw every frame.
        circleMove.addUpdateListener {
            val curVal = it.animatedValue as Float
            switch1?.invalidateDrawable(mistSwitch.setCirclePos(curVal))
            switch2?.invalidateDrawable(mistSwitch.setCirclePos(curVal))
        }
        circleFade.addUpdateListener {
            val curVal = it.animatedValue as Int
            switch1!!.invalidateDrawable(mistSwitch.setCircleColor(curVal))
            switch2!!.invalidateDrawable(mistSwitch.setCircleColor(curVal))
        }
        backFade.addUpdateListener {
            val curVal = it.animatedValue as Int
            switch1?.invalidateDrawable(mistSwitch.setBackColor(curVal))
            switch2?.invalidateDrawable(mistSwitch.setBackColor(curVal))
        }
    }

    /**
     * The guest event is logged whenever show is called, but the animation starts only when the
     * superclass reports that the dialog was actually shown.
     */
    override fun show(): Boolean {
        val returnValue = super.show()
        val user = UserManager.localUser()
        if(user != null && user.isGuest){
            Analytics.logEvent("GUEST_PERMISSIONS_ONBOARDING")
        }
        if(returnValue){
            // All three animators start together as one set; cancel() in the dismiss and cancel
            // listeners stops them.
            switcher.play(circleMove).with(backFade).with(circleFade)
            switcher.start()
        }
        return returnValue
    }

}
