/*
 * Shows one reward passed in the launching Intent, with its price, the user's balance, image,
 * description and terms, and takes the user through ordering it. onCreate fills the views through
 * addCurrentBalance, addImage and addDescription. The order button opens showConfirmOrder, whose
 * positive action calls onButtonUp. That method may fetch profile stats to check email validation
 * before orderReward sends the order. A successful order updates the saved user's credits, then
 * shows a success dialog or, for a CustomReward, hands off to customRewardSuccess, which opens
 * LevelUp or ThankYouActivity. The reward field and the lazily found orderButton are shared by all
 * these steps, so none of them may run before onCreate has set the layout and the reward.
 */
package com.brinetia.brinetia.reward

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.avatars.Avatar
import com.brinetia.brinetia.avatars.AvatarActivity
import com.brinetia.brinetia.avatars.AvatarManager
import com.brinetia.brinetia.dialogs.PredefinedDialogs
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.dialogs.SimpleScrollDialog
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.createTintedDrawable
import com.brinetia.brinetia.extensions.fromHtml
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.extensions.hasContents
import com.brinetia.brinetia.extensions.parseColor
import com.brinetia.brinetia.gamedetails.loyaltyunits.LoyaltyUnitsManager
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.PrefUtils
import com.brinetia.brinetia.levelups.LevelUp
import com.brinetia.brinetia.levelups.LevelUpBundle
import com.brinetia.brinetia.levelups.LevelUpList
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.notifications.OrderRetentionNotificationManager
import com.brinetia.brinetia.profile.EditProfile
import com.brinetia.brinetia.profile.VerifyEmailDialog
import com.brinetia.brinetia.purchase.PurchaseManager
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.Translator
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.ErrorResponses
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.utils.UnitAwareActivity
import com.brinetia.brinetia.views.RoundCornerShrinkable
import com.brinetia.brinetia.views.pressableviews.PressableButton
import org.json.JSONObject

/**
 * Implements UnitAwareActivity, ignoring unit balance updates and passing gem updates to the
 * interface's default.
 */
class RewardDetails : BrinetiaActivity(), UnitAwareActivity {

    /**
     * These sizes go through ScreenUtils.getPixels or are multiplied by screen density.
     * UNITS_WIDTH_FACTOR scales the inline units icon from the text size, so a size of 28 gives 30
     * for the scaled dimension.
     */
    companion object {
        private const val AVATAR_HEIGHT = 194
        private const val WALLET_HEIGHT = 24
        private const val WALLET_WIDTH = 24
        private const val GEMS_HEIGHT = 20
        private const val GEMS_WIDTH = 20

        private const val UNITS_WIDTH_FACTOR = 30f / 28f

        /**
         * Used by setUpUnitsReward: a base width plus a fixed amount for each character of the
         * formatted units string.
         */
        private const val MIN_UNITS_SIZE = 54
        private const val UNIT_DIGIT_SIZE = 16
    }

    /**
     * Set in onCreate from the Intent extra. The other methods read it, so onCreate finishes the
     * activity before filling any view when the extra is missing.
     */
    private lateinit var reward: Reward
    /**
     * Found lazily, so it must not be touched before setContentView in onCreate; onPause and
     * onResume also use it.
     */
    private val orderButton: PressableButton by lazy {
        findViewById(R.id.reward_details_order_button)
    }
    /**
     * Set by the VerifyEmailDialog callback once a verification email is sent. The next onButtonUp
     * shows the email-sent dialog instead of ordering, and clears the flag.
     */
    private var emailSent = false

    /**
     * Shows the reward's price with the icon of its currency and refreshes the balance view from
     * localUser.
     */
    private fun addCurrentBalance(localUser: User) {
        val unitView = findViewById<ViewGroup>(R.id.units_layout_price)
        val unitsView = unitView.findViewById<TextView>(R.id.units_view)

        val params = unitView.layoutParams
        // The width comes from ScreenUtils.getUnitsViewSize for this price. Reassigning
        // layoutParams makes the view lay out again with it.
        params.width = ScreenUtils.getUnitsViewSize(this, reward.listPrice)
        unitView.layoutParams = params

        val price: String = Translator.getFormattedNumber(reward.listPrice)
        unitsView.text = price

        // For gem rewards, both the top balance layout and the price layout swap their logo to the
        // gem icon at GEMS_WIDTH by GEMS_HEIGHT, and the balance then shows gems. Otherwise the
        // units view is refreshed.
        if (reward.usesGems) {
            val gemLayout: ConstraintLayout = findViewById(R.id.reward_top_units)!!

            gemLayout.findViewById<ImageView>(R.id.units_logo)!!.apply {
                setImageDrawable(this@RewardDetails.createDrawable(R.drawable.icon_loyalty_gems))
                with(layoutParams) {
                    height = ScreenUtils.getPixels(this@RewardDetails, GEMS_HEIGHT)
                    width = ScreenUtils.getPixels(this@RewardDetails, GEMS_WIDTH)
                }
                // requestLayout is needed because the size was changed on the existing params
                // object without reassigning it.
                requestLayout()
            }

            unitView.findViewById<ImageView>(R.id.units_logo)!!.apply {
                setImageDrawable(this@RewardDetails.createDrawable(R.drawable.icon_loyalty_gems))
                with(layoutParams) {
                    height = ScreenUtils.getPixels(this@RewardDetails, GEMS_HEIGHT)
                    width = ScreenUtils.getPixels(this@RewardDetails, GEMS_WIDTH)
                }
                requestLayout()
            }

            ScreenUtils.updateCurrencyView(this, localUser, true)
        } else {
            ScreenUtils.updateUnitsView(this, localUser)
        }
    }


    /**
     * Without a local user it returns before touching the views. Custom and avatar rewards show
     * their own HTML description with tappable links. Other rewards show a suggestion that names
     * the user's email, or a prompt to set one when the email is empty.
     */
    private fun addDescription() {
        val user: User = UserManager.localUser() ?: return
        val descView: TextView = findViewById(R.id.rewards_description)
        val subDescView: TextView = findViewById(R.id.rewards_sub_description)
        if (reward is CustomReward || reward.isAvatar) {
            // A CustomReward picks its text based on whether the loyalty_status feature is
            // enabled.
            val descForDisplay: String = if (reward is CustomReward) {
                (reward as CustomReward).getDescForDisplay(FeatureManager.checkEnabled("loyalty_status"))
            } else {
                reward.desc
            }

            descView.text = descForDisplay.fromHtml()
            // LinkMovementMethod makes the links in the HTML respond to taps.
            descView.movementMethod = LinkMovementMethod.getInstance()
            descView.setLinksClickable(true)
        } else {
            if (user.email.hasContents()) {
                descView.text = StringHelper.insertString(getString(R.string.reward_suggestion), user.email)
            } else {
                descView.text = getString(R.string.reward_set_email)
            }
        }
        // An empty subdescription hides its view with GONE, so the view takes no space.
        if (reward.subdesc.isNotEmpty()) {
            subDescView.text = reward.subdesc
        } else {
            subDescView.visibility = View.GONE
        }
    }

    /**
     * A CustomReward hides the plain image with INVISIBLE, which keeps its space in the layout,
     * and shows its own image over a tinted background. Other rewards show the plain image, made
     * taller for avatars.
     */
    private fun addImage() {
        val rewardImage = findViewById<ImageView>(R.id.reward_image)
        val customRewardLayout = findViewById<ViewGroup>(R.id.custom_reward_layout)
        val customRewardImage = findViewById<ImageView>(R.id.custom_reward_image)
        if (reward is CustomReward) {
            rewardImage.visibility = View.INVISIBLE
            customRewardLayout.visibility = View.VISIBLE
            ImageHelper.displayImageFromUrl((reward as CustomReward).detailsImgUrl, customRewardImage)
            // In the light theme a non-empty lightColor is used. In every other case color is
            // used, e.g. an empty lightColor falls back to color.
            val hexColor: String = if (AppManager.isLightTheme() && (reward as CustomReward).lightColor.isNotEmpty()) {
                (reward as CustomReward).lightColor
            } else {
                (reward as CustomReward).color
            }

            // When parseColor gives null for the hex string, the theme's colorPrimary tints the
            // background instead.
            val bgColor = hexColor.parseColor()
            customRewardLayout.background = this.createTintedDrawable(
                    R.drawable.reward_background_blank, bgColor ?: getAttrColor(R.attr.colorPrimary))
        } else {
            rewardImage.visibility = View.VISIBLE
            customRewardLayout.visibility = View.INVISIBLE
            ImageHelper.displayImageFromUrl(reward.detailsImgUrl, rewardImage)
            if (reward.isAvatar) {
                // The cast requires the image's parent to be a RelativeLayout. Only the height
                // changes, set to AVATAR_HEIGHT through ScreenUtils.getPixels.
                val params = rewardImage.layoutParams as RelativeLayout.LayoutParams
                params.height = ScreenUtils.getPixels(this, AVATAR_HEIGHT)
                rewardImage.layoutParams = params
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_details)
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarDark)

        // Without a local user, route to the appropriate screen instead
        val user: User = UserManager.localUser() ?: run {
            AppManager.goToAppropriateScreen(this)
            return
        }

        // A missing extra, or one that isn't a Reward, closes the screen before any view is
        // filled, because every later step reads reward.
        reward = intent.getSerializableExtra("com.brinetia.brinetia.REWARD_DETAILS") as? Reward ?: run {
            finish()
            return
        }

        // Runs only after reward is set, since addCurrentBalance reads its price and currency.
        addCurrentBalance(user)

        val rewardName: TextView = findViewById(R.id.reward_name)
        val rewardBrand: TextView = findViewById(R.id.rewards_price)
        val termsAndConditions = findViewById<View>(R.id.terms_and_conditions)

        addImage()
        addDescription()

        // The reward_name view shows the brand and the rewards_price view shows the title.
        // setUpUnitsReward later receives these two views in that swapped order.
        rewardName.text = reward.brand
        rewardBrand.text = reward.title

        // Terms are reachable only when the reward has them; otherwise the link is removed with
        // GONE.
        if (reward.terms.isNotEmpty()) {
            termsAndConditions.setOnClickListener {
                showTermsAndConditions()
            }
        } else {
            termsAndConditions.visibility = View.GONE
        }

        orderButton.setSpinnerSize(35)
        // OneTimeClickListener wraps the tap. The dialog paths in showConfirmOrder and
        // showSetEmailDialog call OneTimeClickListener.reset.
        orderButton.setOnClickListener(OneTimeClickListener {
            showConfirmOrder()
        })
        // Button text falls back to buy_button when the reward isn't custom, when its button text
        // is null, or when that text is empty.
        var orderText : CharSequence = getString(R.string.buy_button)
        (reward as? CustomReward)?.let {
            orderText = (it.getButtonText(orderButton.context) ?: getString(R.string.buy_button))
        }
        if (orderText.isEmpty()) {
            orderText = getString(R.string.buy_button)
        }
        orderButton.setMainString(orderText)
        findViewById<View>(R.id.order_back).setOnClickListener {
            onBackPressed()
        }

        (reward as? CustomReward)?.takeIf { it.isUnitsReward }?.let {
            // Only units-type custom rewards switch to the large units layout. This runs after
            // addImage, so clearing custom_reward_layout's background there removes the tint
            // addImage set.
            setUpUnitsReward(it, rewardBrand, rewardName)
        }
    }

    /**
     * Reached from the confirm dialog's positive action. Avatar rewards, users who need no email
     * validation, and custom rewards go straight to orderReward. For every other case it fetches
     * profile stats and decides from the email and validation flag the server returns.
     */
    private fun onButtonUp() {
        if (emailSent) {
            emailSent = false
            VerifyEmailDialog.showEmailSentDialog(this)
            return
        }
        // The button enters its loading state here, and each failure callback below releases it
        // with removeLoadDisableOnTest.
        orderButton.addLoadDisableOnTest()
        val c: User = UserManager.localUser() ?: return
        var verifyAndGoToCheckout = false

        if (reward.isAvatar || !c.needsEmailValidation) {
            verifyAndGoToCheckout = true
        } else if (reward is CustomReward) {
            verifyAndGoToCheckout = true
        } else {
            CommunicationManager.getInstance().profileStats(this, object : BrinetiaHttpResponseHandler() {
                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    orderButton.removeLoadDisableOnTest(true)
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(this@RewardDetails, errorDomain, errorMessage, errCode)
                }

                override fun onSuccess(response: BrinetiaServerResponse) {
                    super.onSuccess(response)
                    val userJson = JSONParser.parseJSONObject(response.data, "user")
                    val user = User(userJson)
                    // Only the email and the validation flag are copied onto the saved user before
                    // it is stored again.
                    c.email = user.email
                    c.needsEmailValidation = user.needsEmailValidation
                    UserManager.saveLocalUser(c)
                    if (!c.needsEmailValidation) {
                        orderReward(c)
                    } else {
                        orderButton.removeLoadDisableOnTest(true)
                        // The reward's sku is saved under email_validation_pending_for_reward
                        // while the user verifies, and the button is released before the dialog
                        // opens.
                        PrefUtils.saveToPrefs("email_validation_pending_for_reward", reward.sku)
                        VerifyEmailDialog(this@RewardDetails,
                                c.email,
                                c.invalidEmail,
                                { emailSent = true; VerifyEmailDialog.showEmailSentDialog(this@RewardDetails) }
                        ).show()
                    }
                }
            })
        }
        // The direct cases order here. The profile-stats case orders from its callback instead.
        if (verifyAndGoToCheckout) {
            orderReward(c)
        }
    }

    /**
     * Logs the order, sends it, and on success updates the saved user's credits before choosing
     * the success screen.
     */
    private fun orderReward(c: User) {
        Analytics.logEvent(if (reward.isAvatar) "REWARD_ORDER_AVATAR" else "REWARD_ORDER_TANGO", reward.analyticsBundle)
        CommunicationManager.getInstance().orderReward(this, reward,
                object : BrinetiaHttpResponseHandler() {
                    override fun onFailure(errDomain: String, errMessage: String, errCode: Int) {
                        orderButton.removeLoadDisableOnTest(true)
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(this@RewardDetails, errDomain, errMessage, errCode)
                    }

                    override fun onSuccess(response: BrinetiaServerResponse) {
                        // A response that arrives when the button no longer reports waiting is
                        // ignored, so no balance update or dialog follows.
                        if (!orderButton.isWaiting) {
                            return
                        }
                        orderButton.removeLoadDisableOnTest(true)

                        // Set before any branch, so PurchaseManager.isDirty is true even when the
                        // response has no user.
                        PurchaseManager.isDirty = true
                        val data = response.data
                        Analytics.logEvent("ORDER_SUCCESS", reward.analyticsBundle)
                        // The order retention push comes timeAfterOrder after the order
                        if (FeatureManager.checkEnabled("order_retention_notif")) {
                            OrderRetentionNotificationManager.scheduleNotification(this@RewardDetails)
                        }
                        val userJson = JSONParser.parseJSONObject(response.data, "user")

                        // Without a user object in the response, nothing happens after the
                        // analytics and notification steps.
                        if(userJson != null){
                            val user = User(userJson)
                            ScreenUtils.updateCurrencyView(this@RewardDetails, user, reward.usesGems)
                            // Only credits are copied to the saved user. The currency view is
                            // updated straight from the server's user.
                            c.credits = user.credits
                            UserManager.saveLocalUser(c)
                            // Custom rewards skip the common dialog and go to customRewardSuccess,
                            // which picks its own follow-up screen.
                            if (reward is CustomReward) {
                                customRewardSuccess(data)
                                return
                            }
                            val msg: String = JSONParser.parseJSONString(data, "msg")
                            val successImageDrawable = createDrawable(R.drawable.icon_reward_wallet_with_background_lighttheme)
                            // The server's msg gets the wallet icon inserted at WALLET_WIDTH by
                            // WALLET_HEIGHT.
                            var message: CharSequence = StringHelper.insertCenteredDrawable(msg, successImageDrawable,
                                    ScreenUtils.getPixels(this@RewardDetails, WALLET_WIDTH), ScreenUtils.getPixels(this@RewardDetails, WALLET_HEIGHT))
                            // For non-avatar rewards, an empty message is replaced by a note
                            // naming the user's email.
                            if (!reward.isAvatar && message == "") {
                                message = StringHelper.insertString(getString(R.string.reward_view_gift), c.email)
                            }
                            val infoDialog: MaterialStyledDialog.Builder = PredefinedDialogs.getSuccessDialog(this@RewardDetails)
                                    .setTitle(getString(R.string.order_completed))
                                    .setDescription(message)
                                    .setPositiveText(getString(R.string.awesome_confirm))
                            // Avatar orders refresh the avatar list from the response and add a
                            // profile button to the dialog.
                            if (reward.isAvatar) {
                                AvatarManager.parseAvatars(data)
                                infoDialog.setNegativeText(getString(R.string.profile_word))
                                infoDialog.onNegative { _, _ ->
                                    val b = Bundle()
                                    b.putString("AVATAR_NAME", reward.title)
                                    Analytics.logEvent("PROFILE_FROM_AVATAR_BUY", b)
                                    // go to avatar activity
                                    val intent = Intent(this@RewardDetails, AvatarActivity::class.java)
                                            .putExtra("to_avatar", reward.detailsImgUrl)
                                            .putExtra("to_profile", true)
                                    startActivity(intent)
                                    overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)

                                    // This screen closes 200 ms after AvatarActivity has been
                                    // started, through a posted onBackPressed.
                                    Handler().postDelayed({ this@RewardDetails.onBackPressed() }, 200)
                                }
                            }
                            infoDialog.show()
                        }
                    }
                })
    }


    /**
     * Runs on an order-button tap. With a balance in the reward's currency below listPrice, e.g.
     * 900 credits against a price of 1000, it shows an error. With no email it shows the set-email
     * dialog. Otherwise it builds the confirm dialog.
     */
    private fun showConfirmOrder() {
        val user: User = UserManager.localUser() ?: return
        val balance = if (reward.usesGems) user.gems else user.credits
        if (balance < reward.listPrice) {
            BrinetiaErrorDialog.createBrinetiaErrorDialog(
                this,
                if (reward.usesGems) ErrorResponses.PURCHASE_GEMS_ERROR else ErrorResponses.PURCHASE_UNITS_ERROR
            )
            // Reset directly on this path. The other dialogs reset through the last two callbacks
            // passed to SimpleDialog.
            OneTimeClickListener.reset(this)
            return
        }
        if (!user.email.hasContents()) {
            showSetEmailDialog()
            return
        }

        Analytics.logEvent("REWARD_DETAILS_PURCHASE_CONFIRM ", reward.analyticsBundle)

        val size = resources.getDimension(R.dimen.text_size_normal)
        var title = getString(R.string.reward_purchase_confirm_title)

        // The template receives title, brand and price in that order. The units icon is then added
        // using text_size_normal and that size scaled by UNITS_WIDTH_FACTOR.
        val message =
            StringHelper.insertStrings(
                getString(R.string.reward_purchase_confirm_message),
                listOf(reward.title, reward.brand, reward.listPrice.toString())
            )
        var body: CharSequence = StringHelper.insertDrawable(
            message, createDrawable(R.drawable.icon_units),
            size.toInt(), (size * UNITS_WIDTH_FACTOR).toInt()
        )

        // custom reward
        (reward as? CustomReward)?.let {
            // A custom reward's confirmationDialog overrides the title and body only where its
            // fields are non-empty. Units rewards build the body with
            // getDescriptionForUnitsReward; others get the price inserted and the units icon added
            // as above.
            val confirm = it.confirmationDialog
            if (confirm.title.isNotEmpty()) {
                title = confirm.title
            }
            if (confirm.description.isNotEmpty()) {
                body = if (it.isUnitsReward) {
                    confirm.getDescriptionForUnitsReward(this, it.listPrice)
                } else {
                    val text: String = StringHelper.insertString(confirm.description, reward.listPrice.toString())
                    val drawable = createDrawable(R.drawable.icon_units)
                    StringHelper.insertDrawable(text, drawable, size.toInt(), (size * UNITS_WIDTH_FACTOR).toInt())
                }
            }
        }

        val positive = getString(R.string.reward_purchase_confirm_positive)
        val negative = getString(R.string.reward_purchase_confirm_negative)
        // The positive action starts the order through onButtonUp and then calls
        // orderButton.showLoad. The last two callbacks reset the click listener.
        SimpleDialog(this, "REWARD_PURCHASE_CONFIRM", title, body, positive, negative,
            { onButtonUp(); orderButton.showLoad() }, null,
            { OneTimeClickListener.reset(this) }, { OneTimeClickListener.reset(this) }).show()
    }

    /**
     * Offers EditProfile, and passes the same reset callbacks as the confirm dialog.
     */
    private fun showSetEmailDialog() {
        SimpleDialog(this, "REWARD_PURCHASE_EMAIL",
            R.string.settings_email,
            R.string.reward_set_email,
            R.string.edit_profile_caps,
            R.string.reward_purchase_confirm_negative,
            {
                startActivity(Intent(this, EditProfile::class.java))
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }, null,
            { OneTimeClickListener.reset(this) }, { OneTimeClickListener.reset(this) }).show()
    }

    private fun showTermsAndConditions() {
        Analytics.logEvent("REWARD_DETAILS_TERMS_DIALOG", reward.analyticsBundle)

        val title = getString(R.string.rewards_terms_and_conditions_title)
        // When the HTML conversion gives null, an empty body is shown.
        val body = reward.terms.fromHtml() ?: ""
        val b = getString(R.string.ok_button)
        SimpleScrollDialog(this, "REWARD_TERMS_AND_CONDITIONS", title, body, b)
            .allowMessageLinks()
            .show()
    }

    override fun onPause() {
        orderButton.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Leaves the loading state on every resume, e.g. when returning from EditProfile.
        orderButton.removeLoad(true)
    }

    /**
     * The slide-down exit animation applies to every back navigation, including the delayed call
     * after opening AvatarActivity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }

    /**
     * Called after a successful custom-reward order with the response data. Gem rewards first
     * clear LoyaltyUnitsManager's first transactions. Units rewards show the server msg in a
     * success dialog. Avatar rewards open LevelUp for the newly added avatar. Every other case,
     * including an avatar whose new entry can't be identified, opens ThankYouActivity.
     */
    fun customRewardSuccess(json: JSONObject) {
        if (reward.usesGems) {
            LoyaltyUnitsManager.clearFirstTransactions()
        }
        (reward as? CustomReward)?.let {
            if (it.isUnitsReward) {
                val message = JSONParser.parseJSONString(json, "msg")!!
                PredefinedDialogs.getSuccessDialog(this)
                    .setTitle(getString(R.string.order_completed))
                    .setDescription(message)
                    .setPositiveText(getString(R.string.awesome_confirm))
                    .show()
                return
            } else if (it.avatarId?.let { id -> id.isNotEmpty() } == true) {
                // The avatar list is compared before and after parsing. Exactly one extra entry,
                // e.g. 3 urls before and 4 after, means the new avatar is the first url that is
                // not in the old list.
                val oldAvatarUrls = AvatarManager.avatars.map { it.url }
                AvatarManager.parseAvatars(json)
                val newAvatarUrls = AvatarManager.avatars.map { url: Avatar -> url.url }

                if (newAvatarUrls.size == oldAvatarUrls.size + 1) {
                    val newUrl: String = newAvatarUrls.firstOrNull { !oldAvatarUrls.contains(it) } ?: ""
                    // If no avatar matches that url, or the count grew by anything other than one,
                    // control falls through to ThankYouActivity.
                    AvatarManager.getAvatarByURL(newUrl)?.let { avatar ->
                        val levelUp = Intent(this, LevelUp::class.java)
                        // LevelUp gets the reward and a LevelUpList holding one bundle built from
                        // the avatar's name, desc and url.
                        levelUp.putExtra("com.brinetia.brinetia.REWARD_DETAILS", reward)
                        val levelUps = LevelUpList()
                        levelUps.addBundle(LevelUpBundle(avatar.name, avatar.desc, avatar.url))
                        levelUp.putExtra("levelUps", levelUps)
                        startActivity(levelUp)
                        overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
                        return
                    }
                }
            }
        }

        val intent = Intent(this, ThankYouActivity::class.java)
        intent.putExtra("com.brinetia.brinetia.REWARD_DETAILS", reward)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home action closes the screen without the slide-down animation that
        // onBackPressed uses.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Unit balance updates are ignored here; gem updates use UnitAwareActivity's default.
     */
    override fun onUpdateUnits(credits: Int) {}

    override fun onUpdateGems(gems: Int) {
        super<UnitAwareActivity>.onUpdateGems(gems)
    }

    /**
     * Called from onCreate with the view showing reward.title as titleView and the one showing
     * reward.brand as brandView. The subtitle therefore replaces the title text, and the brand
     * text is hidden.
     */
    fun setUpUnitsReward(
        customReward: CustomReward, titleView: TextView, brandView: TextView
    ) {
        //Change title
        titleView.text = customReward.subtitle
        val layout: ViewGroup = findViewById(R.id.units_reward_layout)
        //Show big units layout
        layout.visibility = View.VISIBLE

        //Hide the brand view
        brandView.visibility = View.INVISIBLE

        //Find the correct views
        val unitsView = layout.findViewById<TextView>(R.id.units_view_big)
        //Change the width of the whole thing
        val params = layout.layoutParams
        // Width grows with the formatted units string: a 5-character string gives (54 + 5 × 16) ×
        // density = 134 × density, which is 268 px at density 2.
        params.width = (
                (
                    (MIN_UNITS_SIZE + (Translator.getFormattedNumber(customReward.units).length * UNIT_DIGIT_SIZE)) * ScreenUtils.getDensity(this)
                    )
                ).toInt()
        layout.layoutParams = params
        //Change the value of the units view
        unitsView.text = Translator.getFormattedNumber(customReward.units)
        //Rid of the background
        val imageLayout: RoundCornerShrinkable = findViewById(R.id.custom_reward_layout)
        // A resource id of 0 removes the background, including the tint that addImage set earlier.
        imageLayout.setBackgroundResource(0)

    }

}
