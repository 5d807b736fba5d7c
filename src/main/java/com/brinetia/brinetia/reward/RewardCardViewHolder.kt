/*
 * Binds one Reward into a shop card view. Setup looks up the child views once and saves the units
 * logo's own drawable and size. onBind fills in the title, price, image, background tint, subtitle
 * and currency logo, then passes the local user's gems or credits to refreshProgress.
 * refreshProgress sets the progress bar, dims the price and logo, and shows a shimmer when the
 * balance covers the price; an avatar that is already purchased shows a purchased mark instead. A
 * click goes through a signup wall and then opens RewardDetails with the reward, and onRecycle
 * stops the shimmer and clears the image.
 */
package com.brinetia.brinetia.reward

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.shimmer.ShimmerFrameLayout
import com.brinetia.brinetia.AppManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.avatars.AvatarManager
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.createTintedDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.imageutils.ImageHelper
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.stringutils.Translator
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.EndowedProgressBar
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder
import java.io.Serializable

open class RewardCardViewHolder(view: View) : SimpleViewHolder<Reward>(view) {
    companion object {
        /**
         * Size handed to StringHelper.insertResizedString for the second word of a two-word title,
         * in whatever unit that helper expects.
         */
        const val CURRENCY_FONT_SIZE = 10
    }

    private var contents: View? = null
    private var units: View? = null
    private var price: TextView? = null
    private var unitsLayout: View? = null
    private var unitsLogo: ImageView? = null
    /**
     * Saved in initialize so that a reused holder can restore the logo and size that the gems
     * branch of onBind replaces.
     */
    private var defaultLogo: Drawable? = null
    private var defaultLogoWidth = 0
    private var defaultLogoHeight = 0
    private var title: TextView? = null
    private var subtitle: TextView? = null
    private var image: ImageView? = null
    private var progressBar: EndowedProgressBar? = null
    private var shimmer: ShimmerFrameLayout? = null

    private var purchased: ImageView? = null
    private var redesignedImageMask: ImageView? = null

    /**
     * The order of cases matters: avatars keep their raw title even when it has spaces. For "500
     * Coins", parts is ["500", "Coins"], and the template "500 ::1" goes to the helper along with
     * "Coins". A third word or more is not passed on.
     */
    private fun formatTitle(context: Context, item: Reward): CharSequence = when {
        item.isAvatar -> item.title
        // trim(' ') removes only space characters, not other whitespace.
        item is CustomReward -> item.getProcessedTitle(context).trim(' ')
        // The second word is shown in a smaller font
        item.title.contains(" ") -> {
            val parts = item.title.split(" ")
            StringHelper.insertResizedString(
                context,
                "${parts[0]} ::1",
                parts[1],
                CURRENCY_FONT_SIZE
            )
        }
        else -> item.title
    }

    init {
        initialize()
    }

    private fun initialize() {
        contents = itemView.findViewById(R.id.reward_contents)
        units = itemView.findViewById(R.id.units_layout_small)
        price = itemView.findViewById(R.id.units_view_small)
        // This uses the same id as units, so both fields point to one view. In light theme, the
        // alpha set here in refreshProgress replaces the 1f set through units.
        unitsLayout = itemView.findViewById(R.id.units_layout_small)
        unitsLogo = itemView.findViewById(R.id.units_logo_small)
        unitsLogo?.let {
            defaultLogo = it.drawable
            defaultLogoWidth = it.layoutParams.width
            defaultLogoHeight = it.layoutParams.height
        }
        title = itemView.findViewById(R.id.rewards_list_title)
        image = itemView.findViewById(R.id.reward_image)
        progressBar = itemView.findViewById(R.id.progress_bar)
        shimmer = itemView.findViewById(R.id.shimmer)
        purchased = itemView.findViewById(R.id.purchased)
        redesignedImageMask = itemView.findViewById(R.id.reward_transparent_mask)
        subtitle = itemView.findViewById(R.id.rewards_list_subtitle)

        contents?.setOnClickListener(OneTimeClickListener { onClick(it) })
    }

    private fun loadImage(item: Reward) {
        // The mask is shown only when shop_redesign is on and the reward is neither a CustomReward
        // nor an avatar. Otherwise it is hidden again, so a reused view does not keep it.
        if (FeatureManager.checkEnabled("shop_redesign") && item !is CustomReward && !item.isAvatar)
            redesignedImageMask?.visibility = View.VISIBLE
        else
            redesignedImageMask?.visibility = View.GONE

        image?.let {
            // The old drawable is cleared first, so the previous reward's image is not left
            // showing if this load does not set one.
            it.setImageDrawable(null)
            ImageHelper.displayImageFromUrl(item.shopImgUrl, it)
        }
    }

    override fun onBind(item: Reward) {
        super.onBind(item)
        // If contents is missing, nothing is bound.
        contents?.context?.let { context ->
            title?.text = formatTitle(context, item)
            price?.text = Translator.getFormattedNumber(item.listPrice)
            loadImage(item)
            // When color is empty, the background is not changed.
            if (item.color.isNotEmpty())
                contents?.background = context.createTintedDrawable(
                    R.drawable.reward_background_blank,
                    try {
                        // Avatars in light theme use lightColor if it is set. Color.parseColor
                        // throws IllegalArgumentException on a bad string, and then the theme's
                        // colorPrimary is used.
                        Color.parseColor(
                            if (item.isAvatar && AppManager.isLightTheme() && item.lightColor.isNotEmpty())
                                item.lightColor
                            else
                                item.color
                        )
                    } catch (e: IllegalArgumentException) {
                        context.getAttrColor(R.attr.colorPrimary)
                    }
                )

            if (FeatureManager.checkEnabled("shop_redesign")) {
                subtitle?.text = item.getSubtitleForDisplay(context)
            }

            if (item.usesGems) {
                // Gem rewards get a 17-unit square icon, converted by ScreenUtils.getPixels. The
                // else branch puts back the saved defaults, because holders are reused across
                // rewards.
                unitsLogo!!.apply {
                    setImageDrawable(context.createDrawable(R.drawable.icon_loyalty_gems))
                    val lp = layoutParams
                    lp.height = ScreenUtils.getPixels(context, 17)
                    lp.width = ScreenUtils.getPixels(context, 17)
                    requestLayout()
                }
            } else {
                unitsLogo?.apply {
                    setImageDrawable(defaultLogo)
                    layoutParams.width = defaultLogoWidth
                    layoutParams.height = defaultLogoHeight
                    requestLayout()
                }
            }

            // With no local user, refreshProgress is not called, so the progress, alpha and
            // shimmer values from the last bind stay in place.
            UserManager.localUser()?.let { self ->
                refreshProgress(if (item.usesGems) self.gems else self.credits, item.usesGems)
            }
        }
    }

    /**
     * The reward is passed as a Serializable extra under the REWARD_DETAILS key. The slide
     * animation is applied only when the context is an Activity.
     */
    override fun onClick(v: View?) {
        v?.context?.let { context ->
            UserManager.promptSignupWall(context, "GUEST_CONVERT_SHOP") {
                context.startActivity(
                    Intent(context, RewardDetails::class.java)
                        .putExtra("com.brinetia.brinetia.REWARD_DETAILS", mItem as Serializable?)
                )
                (context as? Activity)?.overridePendingTransition(
                    R.anim.slide_from_bottom,
                    R.anim.nothing
                )
            }
        }
    }

    override fun onRecycle() {
        // Clears the transient state set when refreshProgress starts the shimmer.
        shimmer?.apply {
            if (isShimmerStarted) {
                setHasTransientState(false)
                stopShimmer()
            }
        }
        image?.setImageDrawable(null)
    }

    /**
     * Calls for the other currency are ignored, so a row-wide gems refresh leaves credit rewards
     * as they are. For example, with listPrice 500 and currency 320, the bar shows 320 of 500, the
     * price is dimmed to 0.4 and the shimmer is hidden. With currency 500 or more, it is
     * purchaseable.
     */
    fun refreshProgress(currency: Int, isGems: Boolean) {
        val mItem = mItem ?: return
        if (isGems != mItem.usesGems)
            return

        // A purchased avatar hides the price by setting alpha to 0, fills the bar, and hides the
        // shimmer.
        if (mItem.isAvatar && AvatarManager.isPurchased(mItem.title)) {
            units?.alpha = 0f
            purchased?.visibility = View.VISIBLE
            progressBar?.progress = 100
            shimmer?.apply {
                if (isShimmerStarted)
                    setHasTransientState(false)
                stopShimmer()
                visibility = View.GONE
            }
            return
        }
        purchased?.visibility = View.GONE
        val purchaseable = currency >= mItem.listPrice
        progressBar?.max = mItem.listPrice
        progressBar?.progress = currency
        units?.alpha = 1f
        if (AppManager.isLightTheme()) {
            unitsLayout?.alpha = if (purchaseable) 1f else 0.4f
        } else {
            unitsLogo?.alpha = if (purchaseable) 1f else 0.4f
            price?.alpha = if (purchaseable) 1f else 0.4f
        }
        shimmer?.apply {
            if (purchaseable) {
                visibility = View.VISIBLE
                if (!isShimmerStarted) {
                    startShimmer()
                    // Marks the view as busy while it animates. Every path that stops the shimmer
                    // clears this mark again.
                    setHasTransientState(true)
                }
            } else {
                if (isShimmerStarted)
                    setHasTransientState(false)
                stopShimmer()
                visibility = View.GONE
            }
        }
    }
}
