/*
 * Builds and displays a vertical feed of game rows, nested game lists and promotional cards in a
 * RecyclerView. addNewGames fills mItems in a fixed order: banner, pinned game, boosted list, then
 * either the manager's lists or a keep-playing, mixlist and discover-weekly fallback, and finally
 * the invite card and bonus card at computed positions. getItemViewType sorts each entry into a
 * view-type constant, and onCreateViewHolder inflates the matching holder. The boosted,
 * keep-playing and pinned holders are kept so notifyItemsChanged can refresh those rows in place
 * instead of rebuilding the feed. Impressions are registered when game rows bind, dropped when
 * they are recycled, and flushed whenever the list is rebuilt or cleared.
 */
package com.brinetia.brinetia.mixlist.gamelists

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.bonus.card.BonusUnitsCardHolder
import com.brinetia.brinetia.bonus.invite.InviteManager
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.game.search.managers.SearchGamesManager
import com.brinetia.brinetia.impressions.ImpressionTracker
import com.brinetia.brinetia.impressions.Impressionable
import com.brinetia.brinetia.main.banner.BannerHolder
import com.brinetia.brinetia.main.banner.BannerManager
import com.brinetia.brinetia.mixlist.GameRowViewHolder
import com.brinetia.brinetia.mixlist.gamelists.gameholders.OfferNetflix
import com.brinetia.brinetia.mixlist.gamelists.listholders.BoostedListHolder
import com.brinetia.brinetia.mixlist.gamelists.listholders.ComingSoonListHolder
import com.brinetia.brinetia.mixlist.gamelists.listholders.DiscoverWeeklyListHolder
import com.brinetia.brinetia.mixlist.gamelists.listholders.KeepPlayingListHolder
import com.brinetia.brinetia.mixlist.gamelists.listholders.LargeOfferListHolder
import com.brinetia.brinetia.mixlist.gamelists.listholders.OfferListHolder
import com.brinetia.brinetia.mixlist.verticalgametiles.BoostedTitleHolder
import com.brinetia.brinetia.mixlist.verticalgametiles.InviteSpecialHolder
import com.brinetia.brinetia.mixlist.verticalgametiles.PinnedGameHolder
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler

class GameListAdapter(val recyclerView: SmoothPaginatedRecycler?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object{
        /**
         * View-type ids returned by getItemViewType and matched in onCreateViewHolder, so every
         * value must stay distinct.
         */
        private const val BOOSTED_LIST = 1
        private const val INVITE_SPECIAL = 10

        private const val PINNED_GAME = 0

        private const val GAME_LIST = 2

        private const val MIXLIST_TITLE = 3
        private const val MIXLIST_GAME = 4

        private const val KEEP_PLAYING_LIST = 5

        private const val COMING_SOON_LIST = 6
        private const val DISCOVER_WEEKLY_LIST = 7
        private const val LARGE_GAME_LIST = 8
        private const val BANNER = 9
        private const val BONUS_UNITS_CARD = 11

        /**
         * Key of the game_search feature parameter; its default of -1 places the bonus card at the
         * end of the feed.
         */
        private const val BONUS_POSITION_PARAM = "bonus_position"

        @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
        fun getBonusIndex(position: Int, listSize: Int): Int {
            if (listSize < 2) return listSize

            val primaryPosition = if (position < 0) position + listSize + 1 else position
            val earliestAllowed = 2
            val latestAllowed = maxOf(listSize, earliestAllowed)

            return primaryPosition.coerceIn(earliestAllowed, latestAllowed)
        }
    }

    /**
     * Backing list for every row; each change to it must be paired with the matching notify call,
     * or the RecyclerView's item count falls out of sync.
     */
    private val mItems = ArrayList<GameList>()
    /**
     * The boosted and keep-playing holders are returned again by onCreateViewHolder, and the
     * pinned holder is replaced by each new instance. The notify helpers use these references to
     * reach the live views.
     */
    private var boostedHolder : BoostedListHolder? = null
    private var keepPlayingHolder : KeepPlayingListHolder? = null
    private var pinnedGameHolder : PinnedGameHolder? = null

    /**
     * Builds the feed at construction, so the adapter has rows before it is attached; the context
     * is null when no recycler is given.
     */
    init{
        addNewGames(recyclerView?.context)
    }

    private fun getFirst(type: String) = mItems.firstOrNull { it.type == type }

    private fun getPinnedPosition() = mItems.indexOfFirst { it is GameList.PinnedGame }

    private fun notifyBoostedList(){
        this.boostedHolder?.notifyBoostedChanged()
    }

    private fun notifyKeepPlaying(){
        // A keep-playing list that appears later is inserted before the first standard,
        // discover-weekly or mixlist-title row. If no such row exists, nothing is inserted. If the
        // list is already present, only the cached holder is refreshed.
        val keepPlayingList = getFirst("kp")
        val refreshKeepPlayingList = GameListManager.getKeepPlayingList()

        if(keepPlayingList == null && refreshKeepPlayingList != null){
            val firstIndex = mItems.indexOfFirst { it.isStandardListType() || it.type == "dw" || it is GameList.MixlistTitle }
            if(firstIndex >= 0){
                this.mItems.add(firstIndex, refreshKeepPlayingList)
                notifyItemInserted(firstIndex)
            }
            return
        }

        this.keepPlayingHolder?.notifyKeepPlaying()
    }

    private fun notifyPinnedGame(){
        // The rows are compared by package number, so both being null counts as unchanged. If
        // there is no pinned row yet, a newly pinned game is not inserted here.
        val pinnedGame = pinnedGameHolder?.getPinnedGame()?.packageNumber
        val refreshPinnedGame = GameManager.getInstance().pinnedGame?.packageNumber

        //if the pinned game changed
        if(pinnedGame != refreshPinnedGame){
            val pinnedPosition = getPinnedPosition()
            val refreshGame = GameManager.getInstance().pinnedGame
            if(pinnedPosition >= 0){
                if(refreshGame != null){
                    this.mItems[pinnedPosition] = GameList.PinnedGame(refreshGame)
                    notifyItemChanged(pinnedPosition)
                } else {
                    this.mItems.removeAt(pinnedPosition)
                    notifyItemRemoved(pinnedPosition)
                }
            }
        }
    }

    /**
     * Clears the rows first and then flushes pending impressions, so rows from the old list are
     * not counted again after the rebuild.
     */
    fun addNewGames(context: Context?){
        this.mItems.clear()
        ImpressionTracker.flushPendingImpressions(context)

        //Add banner
        val banner = BannerManager.getBanner(0)
        if(banner != null) mItems.add(GameList.GameListBanner(banner))

        //Add PinnedGame
        val pinnedGame = GameManager.getInstance().pinnedGame
        if(pinnedGame != null) this.mItems.add(GameList.PinnedGame(pinnedGame))

        //Add BoostedList
        val boostedList = GameListManager.getBoostedList()
        if(boostedList?.pids?.isNotEmpty() == true) this.mItems.add(boostedList)

        //Adding Games
        val listSize = this.mItems.size

        if(GameListManager.getStandardLists().isNotEmpty()){
            this.mItems.addAll(GameListManager.getLists())
        } else {
            //Add KeepPlaying List
            val keepPlayingList = GameListManager.getKeepPlayingList()
            if(keepPlayingList != null) this.mItems.add(keepPlayingList)

            //Add Mixlist
            val mixlistGames = GameListManager.getMixlistGames()
            if(mixlistGames.isNotEmpty()){
                this.mItems.add(GameList.MixlistTitle())
                mItems.addAll(mixlistGames.map { GameList.MixlistGame(it) })
            }

            //Add DiscoverWeekly List
            val discoverWeeklyList = GameListManager.getDiscoverWeeklyList()
            if(discoverWeeklyList != null) this.mItems.add(discoverWeeklyList)
        }

        if (InviteManager.isInviteSpecialCardEnabled) {
            val x = listSize + InviteManager.getInviteSpecialLocation()
            if (x > this.mItems.lastIndex) this.mItems.add(GameList.InviteSpecial())
            else this.mItems.add(x, GameList.InviteSpecial())
        }

        val feature = FeatureManager.getFeature("game_search")
        if(feature.enabled && SearchGamesManager.usingTab()) {
            val bonusPosition = feature.getIntParam(BONUS_POSITION_PARAM, -1)
            // This runs after the invite card is added, so the bonus position is clamped against
            // the size that includes it.
            val index = getBonusIndex(bonusPosition, this.mItems.size)

            this.mItems.add(index, GameList.BonusUnitsCard())
        }

        // A full refresh is used because the whole row set was replaced.
        this.notifyDataSetChanged()
    }

    fun clear(context: Context?){
        this.mItems.clear()
        ImpressionTracker.flushPendingImpressions(context)
        this.notifyDataSetChanged()
    }

    override fun getItemCount() = this.mItems.size

    /**
     * The type string is checked first, so a keep-playing or boosted list marked large keeps its
     * own holder. An out-of-range position yields null and falls through to GAME_LIST.
     */
    override fun getItemViewType(position: Int): Int {
        val index = this.mItems.getOrNull(position)
        when(index?.type){
            "boost" -> return BOOSTED_LIST
            "soon" -> return COMING_SOON_LIST
            "kp" -> return KEEP_PLAYING_LIST
            "dw" -> return DISCOVER_WEEKLY_LIST
        }

        if(index?.large == true) return LARGE_GAME_LIST

        return when(index){
            is GameList.GameListBanner -> BANNER
            is GameList.PinnedGame -> PINNED_GAME
            is GameList.MixlistTitle -> MIXLIST_TITLE
            is GameList.MixlistGame -> MIXLIST_GAME
            is GameList.InviteSpecial -> INVITE_SPECIAL
            is GameList.BonusUnitsCard -> BONUS_UNITS_CARD
            else -> GAME_LIST
        }
    }

    /**
     * Refreshes the pinned, keep-playing and boosted rows in place, then clears the manager's
     * dirty flag.
     */
    fun notifyItemsChanged(){
        notifyPinnedGame()
        notifyKeepPlaying()
        notifyBoostedList()
        GameListManager.clearDirty()
    }

    /**
     * Impression tracking is bound to the recycler this adapter is attached to.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        ImpressionTracker.startTracking(recyclerView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Nested lists are re-bound only when the list id changes, so rebinding the same list does
        // not reset its inner contents. Game rows get their game first when the entry is a
        // single-game list, then the general bind, and are then queued for impressions.
        val index = this.mItems[position]

        if (holder is ListHolder) {
            if (index.id != holder.mItem?.id) {
                holder.onBind(index)
            }
        } else if (holder is GameRowViewHolder) {
            if (index is GameList.SingleGameList) {
                holder.onBind(index.game)
            }

            holder.onBind()
            ImpressionTracker.addPendingImpression(holder as Impressionable)
        }

        // Nested-list holders receive the outer recycler only when the adapter was constructed
        // with one.
        recyclerView?.let { if (holder is Listception) holder.notifyMainRecycler(it) }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            PINNED_GAME -> {
                // The newest holder instance is cached so notifyPinnedGame can reach it; only one
                // pinned row is expected.
                return PinnedGameHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.holder_pinned_game,
                    viewGroup, false)).also { pinnedGameHolder = it }
            }
            BOOSTED_LIST -> {
                // The dismiss callback looks up the boosted row when it fires and posts the
                // removal to the current thread's Handler, so the adapter is not changed during
                // the holder's own callback. The size check runs again when the posted work
                // executes, because rows may have changed in between.
                return boostedHolder ?: BoostedListHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.row_game_list,
                viewGroup, false)) {
                    val position = mItems.indexOfFirst { it.type == "boost" }

                    if(position >= 0){
                        Handler().post {
                            if(position < mItems.size){
                                mItems.removeAt(position)
                                notifyItemRemoved(position)
                            }
                        }
                    }
                }.also { boostedHolder = it }
            }
            MIXLIST_TITLE -> {
                return BoostedTitleHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.title_boosted,
                    viewGroup, false), false)
            }
            MIXLIST_GAME -> {
                return OfferNetflix(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_offer_netflix, viewGroup, false))
            }
            KEEP_PLAYING_LIST -> {
                return keepPlayingHolder ?: KeepPlayingListHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.row_game_list,
                    viewGroup, false)).also { keepPlayingHolder = it }
            }
            COMING_SOON_LIST -> return ComingSoonListHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.row_game_list,
                viewGroup, false))
            DISCOVER_WEEKLY_LIST -> return DiscoverWeeklyListHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.row_game_list,
                viewGroup, false))
            LARGE_GAME_LIST -> return LargeOfferListHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.row_game_list,
                viewGroup, false))
            // The banner is fetched again at creation, so the holder shows whatever BannerManager
            // returns at that moment.
            BANNER -> return BannerHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.banner_view,
                viewGroup, false), BannerManager.getBanner(0))
            INVITE_SPECIAL -> {
                // Dismissal works as it does for the boosted row: the current index of the invite
                // card is found, then removed in a posted task after rechecking the size.
                return InviteSpecialHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_holiday_special, viewGroup, false)) {
                    mItems.indexOfFirst { it is GameList.InviteSpecial }.let { position ->
                        if (position >= 0) {
                            Handler().post {
                                if(position < mItems.size){
                                    mItems.removeAt(position)
                                    notifyItemRemoved(position)
                                }
                            }
                        }
                    }

                }
            }
            BONUS_UNITS_CARD -> {
                return BonusUnitsCardHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_bonus_units, viewGroup, false))
            }
        }

        // GAME_LIST, and any type not matched above, falls back to the standard offer list holder.
        return OfferListHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.row_game_list, viewGroup, false))
    }

    /**
     * Nested lists save their scroll position before the view is reused, and game rows leave the
     * pending-impression set so off-screen rows are not reported.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is ListHolder -> {
                holder.saveScrollState()
            }
            is GameRowViewHolder -> {
                ImpressionTracker.removePendingImpression(holder as Impressionable)
            }
            else -> {}
        }

        super.onViewRecycled(holder)
    }

    /**
     * Saves scroll state for the nested lists currently on screen, which onViewRecycled does not
     * cover because those views have not been recycled.
     */
    fun saveAllScrollStates() {
        recyclerView?.let {
            for(i in 0 until it.childCount){
                (it.getChildViewHolder(it.getChildAt(i)) as? ListHolder)?.saveScrollState()
            }
        }
    }
}
