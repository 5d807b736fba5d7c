/*
 * Lists social-media bonuses from SocialBonusManager as rows that lead to the matching site and,
 * for rewarded items, redeem the bonus afterwards. A click shows a confirmation dialog whose
 * positive button opens the link, behind the signup wall for items that exclude guests. After a
 * successful launch, the redeem is posted to a handler shared by all instances and sent
 * REDIRECT_DELAY ms later unless onResume clears it first. A successful redeem saves the returned
 * user and reloads the list so the rows rebind.
 */
package com.brinetia.brinetia.bonus.social

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.R
import com.brinetia.brinetia.dialogs.SimpleDialog
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.BrinetiaAdapter
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder

class SocialAdapter : BrinetiaAdapter<SocialBonusItem, SocialAdapter.SocialViewHolder>(SocialBonusManager.bonuses) {

    companion object {
        private const val REDIRECT_DELAY: Long = 5000
        /**
         * Shared by every adapter, so onResume on any of them drops redeems posted from all of
         * them.
         */
        private val handler = Handler()
        private const val UNIT_SYMBOL_WIDTH = 10
        private const val UNIT_SYMBOL_HEIGHT = 10
    }

    override fun layoutId(): Int = R.layout.item_bonus_social

    override fun holderFactory(): (View) -> SocialViewHolder = { view -> SocialViewHolder(view) }

    /**
     * Any redeem posted by openSocialWebsite is dropped if this runs within its 5000 ms delay.
     */
    override fun onResume() {
        handler.removeCallbacksAndMessages(null)
    }

    inner class SocialViewHolder(view: View) : SimpleViewHolder<SocialBonusItem>(view) {

        private val contents: ShrinkableConstraintLayout? = view.findViewById(R.id.bonus_social)
        private val title: TextView? = view.findViewById(R.id.social_title)
        private val image: ImageView? = view.findViewById(R.id.social_image)
        private val completion: ImageView? = view.findViewById(R.id.completion_tick)
        private val subtitle: TextView? = view.findViewById(R.id.social_subtitle)


        /**
         * Icon and subtitle are set inside title's block, so a row without a title view gets
         * neither. With reward 50, StringHelper.insertString puts "50" into the subtitle text, and
         * the unit icon is then added at 10 by 10 as converted by ScreenUtils.getPixels. Rewards
         * of zero or below use the no-reward string.
         */
        private fun setUpSocial(item: SocialBonusItem) {
            contents?.run { setBackgroundResource(item.background) }
            title?.run {
                context?.let {
                    text = it.getString(item.title)
                    image?.run { setImageDrawable(createDrawable(it, item.greyIcon)) }
                    subtitle?.run {
                        text = if (item.reward > 0) {
                            StringHelper.insertCenteredDrawable(
                                StringHelper.insertString(
                                    it.getString(item.subtitle),
                                    item.reward.toString()
                                ),
                                ContextCompat.getDrawable(it, R.drawable.icon_unit_white_border),
                                ScreenUtils.getPixels(it, UNIT_SYMBOL_WIDTH),
                                ScreenUtils.getPixels(it, UNIT_SYMBOL_HEIGHT)
                            )
                        } else {
                            it.getString(R.string.bonus_units_social_subtitle_no_reward)
                        }
                    }
                }
            }
        }


        /**
         * Returns what SimpleDialog.show() returns. For noGuest items, the site is opened only as
         * the continuation passed to promptSignupWall.
         */
        private fun showRedirectDialog(context: Context, b: SocialBonusItem): Boolean {

            val title = b.getDialogTitle(context)
            val body = b.getDialogBody(context)
            val positiveText = context.getString(R.string.bonus_units_social_dialog_positive)
            val negativeText = context.getString(R.string.bonus_units_social_dialog_negative)

            val listener = View.OnClickListener {
                if (b.noGuest) {
                    UserManager.promptSignupWall(it.context, "GUEST_CONVERT_BONUS") {
                        openSocialWebsite()
                    }
                } else {
                    openSocialWebsite()
                }
            }
            val icon = b.icon

            return SimpleDialog(
                context, "SOCIAL_MEDIA_FOLLOW",
                title,
                body,
                positiveText,
                negativeText,
                listener,
                titleImageId = icon
            ).show()
        }

        init {
            contents?.setOnClickListener(OneTimeClickListener { v ->
                onClick(v)
            })
        }

        private fun openSocialWebsite() {
            // Both values are read from mItem at call time; if either is null, nothing opens.
            val social = mItem?.url ?: return
            val reward = mItem?.reward ?: return

            contents?.context?.let { context ->
                var openedWeb = true

                // try to open the social website; if no app can handle it, display an error
                try {
                    // Throws ActivityNotFoundException when no app handles the view intent, which
                    // only switches to the toast below.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(social)))
                } catch (e: ActivityNotFoundException) {
                    openedWeb = false
                }

                if (openedWeb) {
                    // If there's no reward, we don't need to handle anything
                    if (reward == 0) {
                        return
                    }
                    // The runnable captures only the context. redeemSocialBonus reads mItem when
                    // it runs, so it uses whatever item this holder is bound to 5000 ms later.
                    handler.postDelayed(Runnable { redeemSocialBonus(context) }, REDIRECT_DELAY)
                } else {
                    Toast.makeText(context, R.string.bonus_units_social_fail, Toast.LENGTH_SHORT).show()
                }

            }
        }

        internal fun redeemSocialBonus(c: Context) {
            CommunicationManager.getInstance()
                .redeemSocialBonus(c, mItem?.type ?: return, object : BrinetiaHttpResponseHandler() {
                    override fun onSuccess(response: BrinetiaServerResponse) {
                        super.onSuccess(response)
                        JSONParser.parseJSONObject(response.data, "user")?.let {
                            val parsedUser = User(it)
                            UserManager.saveLocalUser(parsedUser)
                            // A fresh copy of SocialBonusManager.bonuses makes the adapter rebind
                            // every row.
                            setItems(SocialBonusManager.bonuses.toMutableList())
                        }
                    }

                    override fun onFailure(errorDomain: String?, errorMessage: String?, errCode: Int) {
                        BrinetiaErrorDialog.createBrinetiaErrorDialog(c, errorDomain, errorMessage, errCode)
                    }
                })
        }

        override fun onBind(item: SocialBonusItem) {
            super.onBind(item)
            setUpSocial(item)
            // Both branches set alpha and the tick because holders are reused. The background
            // needs no reset when unredeemed, since setUpSocial has just applied item.background.
            // Alpha 0 hides the subtitle while keeping its space.
            when (item.redeemed) {
                true -> {
                    contents?.setBackgroundResource(R.drawable.background_gradient)
                    title?.alpha = 0.5f
                    image?.alpha = 0.5f
                    subtitle?.alpha = 0f
                    completion?.visibility = View.VISIBLE
                }
                false -> {
                    title?.alpha = 1f
                    image?.alpha = 1f
                    subtitle?.alpha = 1f
                    completion?.visibility = View.GONE
                }
            }
            // Added on each bind only if nestedScrollListener is already set; assigning it later
            // affects only rows bound afterwards.
            nestedScrollListener?.let { contents?.addOnTouchListener(it) }
        }

        override fun onClick(v: View?) {
            (v?.context as? Activity)?.let {
                // No dialog opens while the hosting Activity is finishing; a non-Activity context
                // skips this check.
                if (it.isFinishing) return
            }

            // Nothing shows if the holder has no bound item.
            v?.context?.let { showRedirectDialog(it, mItem ?: return) }
        }
    }
    var nestedScrollListener: View.OnTouchListener? = null
}
