/*
 * Shows one purchase that arrives as a serialized extra. onCreate reads the Purchase, closes the
 * screen if it is absent, and then fills each view. setText hides any text view whose value is
 * empty, and bindButton hides the action button when its label is empty, so blank fields leave no
 * empty rows. For a CustomPurchase the button shares an invite link; for other purchases it opens
 * the redeem URL. Back closes the screen with a slide-down animation.
 */
package com.brinetia.brinetia.purchase

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.bonus.invite.InviteHelper
import com.brinetia.brinetia.extensions.copyTextToClipboard
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.pressableviews.PressableButton
import com.brinetia.brinetia.views.purchaseviews.BarCodeView

/**
 * One redeemed reward: its code (tap to copy), barcode, redeem link, instructions, terms, the
 * email it went to and the date. A custom reward's purchase shows its own title, text and a share
 * button instead of the link.
 */
class PurchaseDetails : BrinetiaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast turns a missing extra, or one of another type, into null.
        val purchase = intent.getSerializableExtra(PurchasesActivity.EXTRA_MESSAGE) as? Purchase
        if (purchase == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_purchase_details)
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarDark)
        findViewById<View>(R.id.back_button).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.action_title).text = purchase.brand
        ImageHelper.displayImageFromUrl(purchase.detailsImgUrl, findViewById<ImageView>(R.id.reward_image))

        // setText returns the view, or null if the layout lacks it; a tap copies the redeem code.
        setText(R.id.copyCode, purchase.redeemCode)?.setOnClickListener {
            copyTextToClipboard(purchase.title, purchase.redeemCode)
        }
        findViewById<BarCodeView>(R.id.number).apply {
            barCode = purchase.barCode
            // An empty barcode hides the barcode view.
            visibility = if (purchase.barCode.isEmpty()) View.GONE else View.VISIBLE
        }
        setText(R.id.terms_text, purchase.legal)
        setText(R.id.email, purchase.getEmail())
        // A ts of 0 or less passes an empty string, which hides the date row.
        setText(R.id.date, if (purchase.ts > 0) purchase.date else "")

        val button = findViewById<PressableButton>(R.id.button)
        // Inside this branch purchase is smart-cast, which gives access to its details fields.
        if (purchase is CustomPurchase) {
            setText(R.id.title, purchase.detailsTitle)
            setText(R.id.description, purchase.detailsDescription)
            bindButton(button, purchase.detailsButton) {
                // The share intent is built only once the invite URL arrives; the URL is inserted
                // into the purchase's share message.
                InviteHelper.getInviteURLAsync(this) { url ->
                    val send = Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, StringHelper.insertString(purchase.shareMessage, url))
                        .setType("text/plain")
                    startActivity(Intent.createChooser(send, getString(R.string.share_using)))
                }
            }
        } else {
            setText(R.id.title, purchase.title)
            setText(R.id.description, purchase.instructions)
            // An empty redeemUrl gives an empty label, which hides the button, so the click never
            // parses an empty link.
            bindButton(button, if (purchase.redeemUrl.isEmpty()) "" else getString(R.string.purchase_redeem_link)) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(purchase.redeemUrl)))
            }
        }
    }

    /**
     * Empty text hides the view.
     */
    private fun setText(id: Int, text: CharSequence): TextView? = findViewById<TextView>(id)?.apply {
        this.text = text
        // Visibility is set in both directions, so a view shows exactly when its text is
        // non-empty.
        visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun bindButton(button: PressableButton, text: String, onClick: () -> Unit) {
        // A non-empty label leaves the button's visibility as it is and sets its label and click
        // action.
        if (text.isEmpty()) {
            button.visibility = View.GONE
            return
        }
        button.setMainString(text)
        button.setOnClickListener { onClick() }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super so the slide-to-bottom animation replaces the default exit transition.
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }
}
