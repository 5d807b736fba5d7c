/*
 * Shows a dialog that asks the user to grant usage access, with its title, body and button text
 * optionally overridden by the "usage_dialog" feature parameters. A MistSwitch drawable in the
 * layout supplies three animators; update listeners push each animated value into the drawable and
 * redraw the ImageView, and show() plays all three together. The positive button starts
 * UsageAccessService with the game and opens the system usage-access settings screen. The negative
 * button dismisses; dismiss and cancel both notify a GameDetails host and stop the animation.
 */
package com.brinetia.brinetia.gamedetails.dialogs

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.brinetia.brinetia.R
import com.brinetia.brinetia.dialogs.GenericDialog
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.imageutils.MistSwitch
import com.brinetia.brinetia.services.UsageAccessService
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog

class UsageDialog(
    context: Context, 
    private val game: Game?
) : GenericDialog(context, "USAGE") {

    /***  Animation Objects  ***/
    private val mSwitcher = AnimatorSet()
    /**
     * The drawable owns the animators, so the three fields below must be read from it after it
     * exists.
     */
    private val mMistSwitch = MistSwitch(context)
    /**
     * Assigned in init from mMistSwitch, which is why these can be non-null vals without initial
     * values.
     */
    private val mCircleMove: ValueAnimator
    private val mCircleFade: ValueAnimator
    private val mBackFade: ValueAnimator

    init {
        /***  Setting up the View  ***/
        val view = View.inflate(context, R.layout.usage_dialog, null)
        val titleView = view.findViewById(R.id.usage_title) as TextView?
        val messageView = view.findViewById(R.id.usage_message) as TextView?
        val positiveView = view.findViewById<TextView>(R.id.usage_positive)
        val negativeView = view.findViewById<TextView>(R.id.usage_negative)
        // Each parameter is applied only when non-empty, so a blank or missing value keeps the
        // text from the layout.
        val feature = FeatureManager.getFeature("usage_dialog")
        if (feature.enabled) {
            if (feature.getStringParam("title").length > 0)
                titleView?.text = feature.getStringParam("title")

            if (feature.getStringParam("body").length > 0)
                messageView?.text = feature.getStringParam("body")

            if (feature.getStringParam("positive").length > 0)
                positiveView?.text = feature.getStringParam("positive")

            if (feature.getStringParam("negative").length > 0)
                negativeView?.text = feature.getStringParam("negative")
        }
        val switchView = view.findViewById<ImageView>(R.id.usage_switch)

        switchView?.setImageDrawable(mMistSwitch)
        // The listeners below write into this same drawable instance, so it must be the one set on
        // the ImageView.
        mCircleMove = mMistSwitch.circleMove
        mCircleFade = mMistSwitch.circleFade
        mBackFade = mMistSwitch.backFade

        /*** Configuring Animators  ***/
        mCircleMove.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            // animatedValue is cast to Float, so circleMove must be a float animator or this cast
            // throws on the first frame.
            override fun onAnimationUpdate(animator: ValueAnimator) {
                val value = animator.animatedValue as Float
                if (switchView != null) {
                    // Setting the value alone does not repaint; invalidating the returned drawable
                    // makes the ImageView redraw with the new circle position.
                    switchView.invalidateDrawable(mMistSwitch.setCirclePos(value))
                }
            }
        })
        mCircleFade.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                // The fade animators yield Int values, which are passed straight to the colour
                // setters.
                val value = animator.animatedValue as Int
                switchView.invalidateDrawable(mMistSwitch.setCircleColor(value))
            }
        })
        mBackFade.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                val value = animator.animatedValue as Int
                if (switchView != null) {
                    switchView.invalidateDrawable(mMistSwitch.setBackColor(value))
                }
            }
        })

        this.setPositiveClickListener(positiveView, object : View.OnClickListener {
            override fun onClick(view: View) {
                // On versions before Lollipop the button does nothing at all, not even dismissing
                // the dialog.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    return
                }

                // The service is started before the settings screen opens and carries the game as
                // an extra.
                val intent = Intent(context, UsageAccessService::class.java)
                intent.putExtra("game", game)
                context.startService(intent)

                // The settings screen can be refused with a SecurityException or be absent; each
                // case shows its own error dialog instead of crashing.
                try {
                    context.startActivity(Intent("android.settings.USAGE_ACCESS_SETTINGS"))
                } catch (e: SecurityException) {
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(context, ErrorResponses.USAGE_HUAWEI_ERROR)
                } catch (e: ActivityNotFoundException) {
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(context, ErrorResponses.USAGE_NOT_FOUND_ERROR)
                }

                // The slide transition runs only when the context is an Activity, and it runs even
                // if the settings screen failed to open.
                val activity = context as? Activity
                activity?.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
            }
        })

        this.setNegativeClickListener(negativeView, object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })

        // Dismiss and cancel run the same steps, so the host is told and the switch animation
        // stops however the dialog closes.
        this.setDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(di: DialogInterface) {
                val activity = context as? GameDetails
                activity?.onDismissDialog()
                mSwitcher.cancel()
            }
        })
        this.setCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface) {
                val activity = context as? GameDetails
                activity?.onDismissDialog()
                mSwitcher.cancel()
            }
        })

        // The inflated view is shown only after it is attached to the builder inherited from
        // GenericDialog.
        dialogBuilder.setView(view)
    }

    /**
     * Returns whether the dialog actually appeared; the animation is started only in that case.
     */
    override fun show(): Boolean {
        val displayed = super.show()
        if (displayed) {
            // play().with().with() starts all three animators at the same moment.
            mSwitcher.play(mCircleMove).with(mBackFade).with(mCircleFade)
            mSwitcher.start()
        }
        return displayed
    }
}
