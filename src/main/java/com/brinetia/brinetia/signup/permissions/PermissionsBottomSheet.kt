/*
 * Bottom sheet that guides the user through granting overlay and usage access before installing a
 * game, and hosts the install button. onViewCreated wires the install button and both permission
 * toggles once. onResume rebuilds all permission-dependent view state from a fresh
 * PermissionsSheetViewModel, so returning from a system settings screen shows the new grant status
 * and re-enables or disables install. onPause forwards to the install button.
 */
package com.brinetia.brinetia.signup.permissions

import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinetia.common.text.BrinetiaBoldTextView
import com.brinetia.common.text.BrinetiaTextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.gameinfo.GameDetailsButton
import com.brinetia.brinetia.sheets.GenericBottomSheet
import com.brinetia.brinetia.views.ShrinkableBrinetiaButton

class PermissionsBottomSheet(private val game : Game, private val listId: String,
                             private val webView: WebView) : GenericBottomSheet()  {
    override val layout = R.layout.bottom_sheet_permissions

    /**
     * Runs on every return to the sheet, including after the settings screens opened by the
     * toggles, which is why view state is recomputed here rather than once in onViewCreated.
     */
    override fun onResume() {
        super.onResume()
        // Clears any loading state on the install button before it is enabled or disabled further
        // down.
        requireView().findViewById<GameDetailsButton>(R.id.installButton).removeLoad(false)
        val ctx: Context? = context
        // Without an attached context only the load reset above happens and the rest of the sheet
        // keeps its previous state.
        if (ctx != null){
            // Created anew on each resume so its values reflect the permission status at that
            // moment.
            val viewModel = PermissionsSheetViewModel(ctx)

            requireView().findViewById<View>(R.id.numberConnector).setBackgroundColor(
                getAttrColor(ctx, viewModel.connectorColorId))

            requireView().findViewById<BrinetiaBoldTextView>(R.id.overlayNumber).apply {
                background = createDrawable(ctx, viewModel.overlayCircleDrawableId)
                text = viewModel.overlayCircleString
            }
            requireView().findViewById<ConstraintLayout>(R.id.overlayContainer).alpha =
                viewModel.overlayAlpha

            requireView().findViewById<BrinetiaTextView>(R.id.overlayDescription).apply {
                visibility = viewModel.overlayExplanationVisibility
            }

            requireView().findViewById<ShrinkableBrinetiaButton>(R.id.overlayToggle).apply {
                background = createDrawable(ctx, viewModel.overlayToggleDrawableId)
                isClickable = viewModel.overlayToggleClickable
            }

            requireView().findViewById<BrinetiaBoldTextView>(R.id.usageNumber).apply {
                background = createDrawable(ctx, viewModel.usageAccessCircleDrawableId)
                text = viewModel.usageAccessCircleString
            }

            requireView().findViewById<ConstraintLayout>(R.id.usageContainer).alpha =
                viewModel.usageAccessAlpha

            requireView().findViewById<BrinetiaTextView>(R.id.usageDescription).apply {
                visibility = viewModel.usageAccessExplanationVisibility
            }

            requireView().findViewById<ShrinkableBrinetiaButton>(R.id.usageToggle).apply {
                background = createDrawable(ctx, viewModel.usageAccessToggleDrawableId)
                isClickable = viewModel.usageAccessToggleClickable
            }

            requireView().findViewById<BrinetiaTextView>(R.id.permissionsExplanation).apply {
                text = viewModel.getToggleExplanation(ctx, game)
                // LinkMovementMethod makes link spans in the explanation text respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
            }

            // The install button ends every resume either enabled or disabled, depending only on
            // the view model's answer.
            if (viewModel.shouldEnableInstallButton()) {
                requireView().findViewById<GameDetailsButton>(R.id.installButton).enable()
            } else {
                requireView().findViewById<GameDetailsButton>(R.id.installButton).disable()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The sheet's game, list id and web view are handed to the install button, and onFinish
        // closes the sheet when the button reports completion.
        requireView().findViewById<GameDetailsButton>(R.id.installButton)
            .initializeButton(game, listId, webView, null, true)
        requireView().findViewById<GameDetailsButton>(R.id.installButton).onFinish = { dismiss() }

        // The toggles need an Activity to open settings; if the fragment has no activity here,
        // neither toggle gets a click handler.
        activity?.let { activity ->
            requireView().findViewById<ShrinkableBrinetiaButton>(R.id.overlayToggle)
                .setOnClickListener {
                    PermissionsManager.goToOverlaySettings(activity, game)
                }
            requireView().findViewById<ShrinkableBrinetiaButton>(R.id.usageToggle)
                .setOnClickListener {
                    PermissionsManager.goToUsageAccessSettings(activity, game)
                }
        }
    }

    override fun onPause() {
        super.onPause()
        // Lets the install button react to the sheet leaving the foreground.
        requireView().findViewById<GameDetailsButton>(R.id.installButton).onPause()
    }
}
