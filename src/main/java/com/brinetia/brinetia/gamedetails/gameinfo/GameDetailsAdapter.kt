/*
 * Feeds the game info list from mItems. Each row's view type is its item type's ordinal, or
 * LOADER_TYPE for loader rows. Holders for the level row and the content row are kept in fields so
 * resetBoost can reach them. Only loader and badge rows are bound by position; the title text and
 * the level and content data are set when the holder is created. A badge tap either sends a redeem
 * request for a completed badge or opens BadgeDetails.
 */
package com.brinetia.brinetia.gamedetails.gameinfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.badges.Badge
import com.brinetia.brinetia.badges.BadgeDetails
import com.brinetia.brinetia.badges.BadgeManager
import com.brinetia.brinetia.badges.dialogs.BadgeRedeemedDialog
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.gameinfo.contentholders.ContentViewHolder
import com.brinetia.brinetia.gamedetails.gameinfo.contentholders.NewContentHolder
import com.brinetia.brinetia.gamedetails.gameinfo.levelholders.GameDetailsTopSectionHolder
import com.brinetia.brinetia.imageutils.ImageLoader
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.video.BrinetiaS3VideoView
import com.brinetia.common.stringutils.JSONParser

/**
 * Rows of the game info tab: the level row, the badge title and the badges, and the details row
 * (description, rating, category, PXP multiplier). In a bottom sheet, [dismiss] closes the sheet.
 */
class GameDetailsAdapter(
    private val context: Context,
    private val isBottomSheet: Boolean,
    private val dismiss: () -> Unit,
    items: List<GameDetailsItem>,
    private val content: GameDetailsContent,
    private val game: Game,
    videoView: BrinetiaS3VideoView?
) : PaginatedAdapter<GameDetailsItem>(R.attr.colorBackground) {

    companion object {
        /**
         * -1 cannot clash with an enum ordinal, since ordinals start at 0.
         */
        private const val LOADER_TYPE = -1
    }

    /** The level row's holder, once the row was created. */
    var gameDetailsLevelHolder: GameDetailsTopSectionHolder? = null
        /**
         * Only onCreateViewHolder sets this, and it holds the most recently created level holder.
         */
        private set
    /**
     * Holder of the most recently created content row, that is, any view type other than loader,
     * level, title or badge.
     */
    private var mContentHolder: ContentViewHolder? = null

    init {
        // No notify call is needed because no observer can be registered while the adapter is
        // still being constructed.
        mItems.addAll(items)
    }

    fun add(item: GameDetailsItem) {
        mItems.add(item)
        // The new item is last, so its position is size - 1.
        notifyItemInserted(mItems.size - 1)
    }

    fun setItem(item: GameDetailsItem, position: Int) {
        // Positions outside the list are ignored without notifying.
        if (position !in mItems.indices) return
        mItems[position] = item
        notifyItemChanged(position)
    }

    /**
     * Puts the badge in place of the index-th badge row, or adds it after the last badge row.
     */
    fun setBadge(item: GameDetailsItem, index: Int) {
        // Positions of real badge rows in list order, with loaders excluded. Example: for [LEVEL,
        // TITLE, BADGE, BADGE, loader], this gives [2, 3]. Index 1 replaces position 3, and index
        // 2 inserts at 4, ahead of the loader.
        val badgePositions = mItems.indices.filter { mItems[it].itemType == GameDetailsItem.ItemType.BADGE && !mItems[it].isLoader() }
        val position = badgePositions.getOrNull(index)
        if (position != null) {
            setItem(item, position)
            return
        }
        // With no badge rows, the badge goes right after the title. With no title either,
        // indexOfFirst returns -1 and the badge is inserted at 0.
        val after = badgePositions.lastOrNull()
            ?: mItems.indexOfFirst { it.itemType == GameDetailsItem.ItemType.TITLE }
        mItems.add(after + 1, item)
        notifyItemInserted(after + 1)
    }

    /** The boost ended: the rows show the unboosted units again. */
    fun resetBoost() {
        // Either holder is null until its row has been created, and then that call is skipped.
        gameDetailsLevelHolder?.removeBoost()
        mContentHolder?.removeBoost()
    }

    override fun getItemViewType(position: Int): Int {
        val item = mItems[position]
        return if (item.isLoader()) LOADER_TYPE else item.itemType.ordinal
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        return when (viewType) {
            // Loader rows use PaginatedAdapter's own loader holder.
            LOADER_TYPE -> onCreateLoader(viewGroup)
            // The content and game are passed in only here; onBindViewHolder never rebinds this
            // holder.
            GameDetailsItem.ItemType.LEVEL.ordinal -> GameDetailsTopSectionHolder(
                inflater.inflate(R.layout.item_game_details_level, viewGroup, false), content, game
            ).also { gameDetailsLevelHolder = it }
            GameDetailsItem.ItemType.TITLE.ordinal -> TitleHolder(inflater.inflate(R.layout.item_title, viewGroup, false).apply { id = R.id.badges_title })
            GameDetailsItem.ItemType.BADGE.ordinal -> BadgeHolder(inflater.inflate(R.layout.item_game_details_badge, viewGroup, false))
            else -> NewContentHolder(
                inflater.inflate(R.layout.item_game_details_content, viewGroup, false), game, isBottomSheet, dismiss
            ).also { mContentHolder = it }
        }
    }

    /**
     * getOrNull skips a position past the end of the list instead of throwing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = mItems.getOrNull(position) ?: return
        // Level, title and content holders need no per-position binding.
        when (holder) {
            is LoaderHolder -> holder.onBind()
            is BadgeHolder -> item.badgeInfo?.let { holder.onBind(it) }
        }
    }

    private inner class TitleHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.findViewById<TextView>(R.id.title).text = context.getString(R.string.game_badges_title)
        }
    }

    /**
     * One badge of the game; a tap opens its details, or collects a completed badge's reward.
     */
    private inner class BadgeHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val image: ImageView = view.findViewById(R.id.badge_image)
        private val name: TextView = view.findViewById(R.id.badge_name)
        private val description: TextView = view.findViewById(R.id.badge_description)

        fun onBind(badge: Badge) {
            name.text = badge.badgeName
            description.text = badge.shortDescription
            ImageLoader.loadCircularImage(badge.badgeImageURL ?: "", image)
            itemView.setOnClickListener(OneTimeClickListener { v ->
                if (badge.badgeState == Badge.BADGE_COMPLETED) {
                    // A completed badge collects its reward instead of opening the details screen.
                    collect(v.context, badge)
                    return@OneTimeClickListener
                }
                Analytics.logEvent("BADGE_DETAILS_OPEN", game.gameBundle)
                // Progress values travel as strings, and an absent value becomes a null extra.
                v.context.startActivity(Intent(v.context, BadgeDetails::class.java)
                    .putExtra(BadgeDetails.BADGE, badge)
                    .putExtra("progressStatus", badge.progressStatus?.toString())
                    .putExtra("progressGoal", badge.progressGoal?.toString()))
                (v.context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            })
        }

        /** The server pays the reward; the collect dialog counts up from the credits held before. */
        private fun collect(context: Context, badge: Badge) {
            CommunicationManager.getInstance().redeemBadge(context, badge.pbgid, object : BrinetiaHttpResponseHandler() {
                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    (context as? Activity)?.let { OneTimeClickListener.reset(it) }
                    // The click guard is reset first, so the user can tap again after the error
                    // dialog.
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, errCode)
                }

                override fun onSuccess(response: BrinetiaServerResponse) {
                    (context as? Activity)?.let { OneTimeClickListener.reset(it) }
                    // Once the state is BADGE_REDEEMED, later taps on this badge open the details
                    // screen instead of collecting again.
                    badge.badgeState = Badge.BADGE_REDEEMED
                    BadgeManager.addDirtyBit(badge.pid)
                    BadgeRedeemedDialog(context, badge.reward, badge.badgeTier, badge.pbgid).showDialog()
                    val user = UserManager.localUser()
                    val served = JSONParser.parseJSONObject(response.data, "user")
                    // Only the credits are copied from the server's user; the rest of the local
                    // user is kept. If either object is missing, nothing is saved.
                    if (user != null && served != null) {
                        user.credits = User(served).credits
                        UserManager.saveLocalUser(user)
                    }
                }
            })
        }
    }
}
