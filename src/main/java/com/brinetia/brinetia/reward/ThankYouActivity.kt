/*
 * Shows a thank-you screen for a CustomReward passed in the launching intent, and closes at once
 * if that extra is missing or of another type. onCreate fills the title, subtitle, HTML
 * description and image from the reward's thankYouDialog, then bindButton sets up an optional
 * share button. A tap logs an analytics event, fetches an invite URL asynchronously, puts the
 * button into its loading state and opens a share chooser. onResume clears that loading state, so
 * the button is usable again when the user comes back from the chooser.
 */
package com.brinetia.brinetia.reward

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import com.brinetia.common.text.BrinetiaBoldTextView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.bonus.invite.InviteHelper
import com.brinetia.brinetia.extensions.fromHtml
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.pressableviews.PressableButton

class ThankYouActivity : BrinetiaActivity() {

    /**
     * Assigned only in onCreate when the extra is valid; bindButton and the click handlers read it
     * later, so they rely on that assignment having happened.
     */
    private lateinit var reward: CustomReward

    /**
     * Lazy, so the view is looked up on first use, which happens after setContentView has inflated
     * the layout.
     */
    private val button: PressableButton by lazy { findViewById(R.id.thankyou_button) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_thankyou)
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarDark)
        // The safe cast gives null both when the extra is absent and when it holds another type,
        // and both cases lead to finish.
        val rwd = intent.getSerializableExtra("com.brinetia.brinetia.REWARD_DETAILS") as? CustomReward
        if (rwd != null) {
            reward = rwd
        } else {
            finish()
            // Returning here keeps the code below from reading the uninitialized lateinit reward.
            return
        }

        findViewById<BrinetiaBoldTextView>(R.id.thankyouTitle).text = reward.thankYouDialog.title
        findViewById<BrinetiaBoldTextView>(R.id.thankyouSubtitle).text = reward.thankYouDialog.subtitle
        findViewById<BrinetiaBoldTextView>(R.id.thankyouDescription).text = fromHtml(reward.thankYouDialog.description)
        // The description is parsed as HTML, and LinkMovementMethod makes its links respond to
        // taps.
        findViewById<BrinetiaBoldTextView>(R.id.thankyouDescription).movementMethod = LinkMovementMethod.getInstance()
        findViewById<BrinetiaBoldTextView>(R.id.thankyouDescription).setLinksClickable(true)

        ImageHelper.displayImageFromUrl(reward.thankYouDialog.image,
                findViewById<ImageView>(R.id.thankyouImage))

        findViewById<BrinetiaBoldTextView>(R.id.closeX).setOnClickListener {
            finish()
            // Uses the same slide-to-bottom exit animation as onBackPressed, so both ways of
            // closing look the same.
            overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
        }

        bindButton()
    }

    private fun bindButton() {
        val btnText = reward.thankYouDialog.button

        // Empty button text means the reward offers no share action, so the button is hidden.
        if (btnText.isEmpty()) {
            button.visibility = View.GONE
            return
        }

        button.visibility = View.VISIBLE
        button.setSpinnerSize(35)
        button.mainString = btnText
        button.setOnClickListener {
            Analytics.logEvent("REWARD_DETAILS_SHARE ", reward.analyticsBundle)
            // The chooser opens only inside the callback, with the fetched url placed into
            // shareMessage by StringHelper.insertString.
            InviteHelper.getInviteURLAsync(this) { url ->
                button.addLoad()

                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        StringHelper.insertString(reward.shareMessage, url))
                sendIntent.type = "text/plain"

                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)))
            }
        }
    }

    override fun onPause() {
        button.onPause()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Clears the loading state added on tap, so the button is usable again after the user
        // returns from the share chooser.
        button.removeLoad(true)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }
}
