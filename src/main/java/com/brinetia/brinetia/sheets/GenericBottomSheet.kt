/*
 * Base for the app's bottom sheets: a subclass supplies the layout, and this class picks a light
 * or dark wide theme, opens the sheet fully expanded, logs lifecycle events to Analytics under the
 * subclass's simple name, and keeps the sheet from being cancelled while its content is touched.
 * Callers open it with show(activity, args), which logs the show and sets the arguments before
 * adding the fragment.
 */
package com.brinetia.brinetia.sheets

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.views.InterceptConstraintLayout

abstract class GenericBottomSheet: BottomSheetDialogFragment() {

    protected abstract val layout: Int
    protected open val allowScroll = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is built, which is why it sits in onCreate.
        setStyle(STYLE_NORMAL, if (AppManager.isLightTheme()) {
            R.style.WideDialogLight } else { R.style.WideDialog })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment attaches the returned view itself.
        return inflater.inflate(layout, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        Analytics.logEvent(this::class.java.simpleName, "_DESTROY", activity)
        (activity as? BrinetiaActivity)?.run { OneTimeClickListener.reset(this) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        Analytics.logEvent(this::class.java.simpleName, "_PAUSE", activity)
    }

    override fun onResume() {
        super.onResume()
        Analytics.logEvent(this::class.java.simpleName, "_CREATE", activity)
    }

    override fun onStart() {
        super.onStart()
        // The content view's parent is the sheet container that carries the BottomSheetBehavior;
        // without this step a tall layout would open at peek height.
        val behavior = BottomSheetBehavior.from(requireView().parent as View)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Analytics.logEvent(this::class.java.simpleName, "_CREATE", activity)
        isCancelable = true
        // the sheet can't be cancelled while a touch on its content is in progress
        view.findViewById<InterceptConstraintLayout?>(R.id.parent)?.apply {
            // Actions other than down, up and cancel leave the flag unchanged; a layout without
            // R.id.parent stays cancelable throughout.
            setDispatchTouchEventListener {
                when (it.actionMasked) {
                    MotionEvent.ACTION_DOWN -> isCancelable = false
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> isCancelable = true
                }
            }
        }
        // make sure that the drag bar can always dismiss the sheet
        view.findViewById<View>(R.id.drag_bar)?.setOnTouchListener { _: View?, _: MotionEvent? ->
            isCancelable = true
            // Returning false leaves the event unconsumed, so the drag bar keeps its normal
            // handling.
            false
        }
        // Back on key up calls dismiss directly, so it closes the sheet even while isCancelable is
        // false, and returns true to consume the key.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss()
                    return@setOnKeyListener true
                }
            }
            false
        }
    }

    fun show(activity: BrinetiaActivity, args: Bundle ?= null) {
        Analytics.logEvent(this::class.java.simpleName, "_DIALOG_SHOW", activity)
        arguments = args
        show(activity.supportFragmentManager, null)
    }
}
