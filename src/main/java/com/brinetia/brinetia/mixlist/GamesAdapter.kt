/*
 * Shows a vertical list of games in a paginated RecyclerView, where fixed marker entries (pinned
 * game, boosted title, two horizontal scrollers, a my-mixlist header and a discover-weekly
 * counter) sit among the game rows, with boosted games placed right after the boosted title.
 * getItemViewType maps each entry's runtime Game subtype to a view-type constant,
 * onCreateViewHolder builds or reuses the matching holder, and onBindViewHolder wires up touch
 * handling, video playback and impression tracking. The pinned and scroller holders are cached in
 * fields, so the notify methods can later update them and their inner HorizontalAdapters straight
 * from GameManager data. A background install check moves installed games from more games into
 * keep playing and then refreshes the scroller and the mixlist.
 */
package com.brinetia.brinetia.mixlist

import android.content.Context
import android.os.AsyncTask
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.common.game.InstalledApp
import com.brinetia.common.game.TimeTracking
import com.brinetia.brinetia.R
import com.brinetia.brinetia.campaigns.CampaignManager
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.impressions.ImpressionTracker
import com.brinetia.brinetia.main.MainViewPager
import com.brinetia.brinetia.main.RedesignedMainHelper
import com.brinetia.brinetia.mixlist.horizontalgametiles.HorizontalAdapter
import com.brinetia.brinetia.mixlist.verticalgametiles.BoostedTitleHolder
import com.brinetia.brinetia.mixlist.verticalgametiles.DiscoverWeeklyCounterHolder
import com.brinetia.brinetia.mixlist.verticalgametiles.HorizontalScrollHolder
import com.brinetia.brinetia.mixlist.verticalgametiles.MyMixlistHolder
import com.brinetia.brinetia.mixlist.verticalgametiles.PinnedGameHolder
import com.brinetia.brinetia.mixlist.verticalgametiles.mixlisttiles.BoostedGameHolder
import com.brinetia.brinetia.mixlist.verticalgametiles.mixlisttiles.MixlistGameHolder
import com.brinetia.brinetia.mixlist.verticalgametiles.mixlisttiles.OldMixlistGameHolder
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter
import com.brinetia.brinetia.video.BrinetiaVideoView
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler

/*use this adapter to show a mixlist view of elements. It can also show loading*/
class GamesAdapter(items : List<Game>, boostedGames : List<Game>, val recyclerView : SmoothPaginatedRecycler?, private val viewPager : MainViewPager?) : PaginatedAdapter<Game>(R.attr.colorBackground) {

    init{
        // A mutable copy lets the adapter insert and remove entries in place without touching the
        // caller's list.
        mItems = items.toMutableList()
        // The markers have to be in place before the next line runs, because it looks up the
        // BoostedTitle entry to find where to insert.
        addEmptyItems()
        // With the markers at the front, BoostedTitle sits at index 1, so boosted games start at
        // index 2, ahead of the keep-playing scroller. getItemPosition never returns a negative
        // value, so the insert index is at least 1.
        mItems.addAll(if(getItemPosition(BOOSTED_TITLE) + 1 < 0) 0 else getItemPosition(BOOSTED_TITLE) + 1, boostedGames)
    }

    /**
     * View-type constants returned by getItemViewType and matched in onCreateViewHolder and
     * getItemPosition. LOADER, GAME_ITEM and BOOSTED_GAME have no marker entry, so getItemPosition
     * cannot locate them.
     */
    companion object{
        private const val PINNED_GAME = 0
        private const val KEEP_PLAYING_SCROLLER = 1
        private const val DISCOVER_WEEKLY_SCROLLER = 2
        private const val MY_MIXLIST = 3
        private const val GAME_ITEM = 5
        private const val LOADER = 8
        private const val DISCOVER_WEEKLY_COUNTER = 7
        private const val BOOSTED_TITLE = 9
        private const val BOOSTED_GAME = 10

        //install check task is looking through every app install on the phone
        private class InstallCheckTask(val gamesAdapter : GamesAdapter) : AsyncTask<Context, Unit, List<InstalledApp>>(){
            /**
             * Runs off the main thread. It keeps only installed apps whose name equals the
             * packageNumber of a more-game with isInstall set. A null context, or a null result
             * from getInstalledApps, gives an empty list.
             */
            override fun doInBackground(vararg params: Context?): List<InstalledApp> {
                val moreGames = GameManager.getInstance().moreGames
                return (TimeTracking.getInstalledApps(params.getOrNull(0)) ?: listOf())
                    .filter { app ->
                        moreGames.any {
                            it.packageNumber == app.name && it.isInstall
                        }
                    }
            }

            /**
             * Runs back on the main thread. It rereads more games and picks each one whose
             * packageNumber matches a returned app name; a null result picks none.
             */
            override fun onPostExecute(result: List<InstalledApp>?) {
                super.onPostExecute(result)
                //move games
                val games = GameManager.getInstance().moreGames.filter { game ->
                    result?.any {
                        it.name == game.packageNumber
                    } ?: false
                }
                games.forEach {
                    GameManager.getInstance().addKeepPlayingGame(it)
                    GameManager.getInstance().removeMoreGame(it.packageNumber)
                }
                // Refreshes only when something moved. The scroller reloads from keep-playing
                // games, and the mixlist diff runs against the reduced more-games list.
                if(games.isNotEmpty()) {
                    gamesAdapter.notifyKeepPlayingChanged()
                    gamesAdapter.notifyMixlistChanged()
                }
            }
        }
    }

    /**
     * Prepends five markers in a fixed order and appends the counter. For example, games [A, B]
     * become [Pinned, BoostedTitle, KP, DW, MyMixlist, A, B, Counter].
     */
    private fun addEmptyItems(){
        mItems.addAll(0, arrayListOf(Game().PinnedGame(), Game().BoostedTitle(), Game().KeepPlayingScroller(),
            Game().DiscoverWeeklyScroller(), Game().MyMixlistItem()))
        mItems.add(Game().DiscoverWeeklyCounter())
    }

    /**
     * These are kept after their first creation, so onCreateViewHolder hands back the same
     * instance and the notify methods can reach the live holder.
     */
    private var pinnedGameHolder : PinnedGameHolder? = null
    private var keepPlayingHolder : HorizontalScrollHolder? = null
    private var discoverWeeklyHolder : HorizontalScrollHolder? = null

    private var keepPlayingAdapter : HorizontalAdapter? = null
    private var discoverWeeklyAdapter : HorizontalAdapter? = null
    /**
     * Set in startVideo, and passed on to the recycler and the view pager as well.
     */
    private var videoView : BrinetiaVideoView? = null  //currently playing video

    //insert games before the last item
    fun addAll(games : List<Game>){
        // Inserting before the last entry, normally the DiscoverWeeklyCounter, keeps the counter
        // at the end. An empty list returns without any change.
        val position = if(mItems.size >= 1) mItems.size - 1 else return
        mItems.addAll(position, games)
        notifyItemRangeInserted(position, games.size)
    }

    //clear all elements
    fun clear(context : Context?){
        // This also drops every marker entry. Pending impressions are flushed before the rows go
        // away.
        mItems = ArrayList()
        ImpressionTracker.flushPendingImpressions(context)
        notifyDataSetChanged()
    }

    //replace all elements (while keeping pinned games and scrollers)
    fun replaceAll(context: Context?, games : List<Game>, boostedGames: List<Game>) {
        // Flushing first makes pending impressions count against the rows being replaced. The
        // rebuild below then mirrors the init block.
        ImpressionTracker.flushPendingImpressions(context)
        mItems = games.toMutableList()
        addEmptyItems()
        mItems.addAll(if(getItemPosition(BOOSTED_TITLE) + 1 < 0) 0 else getItemPosition(BOOSTED_TITLE) + 1,
            boostedGames)
        // The scrollers reload only if their holders have already been created; otherwise the data
        // is picked up when they are created and bound.
        if(keepPlayingAdapter != null)
            keepPlayingAdapter?.replaceAll(keepPlayingHolder?.horizontalRecycler,
                GameManager.getInstance().getKeepPlayingGames(true), true)
        if(discoverWeeklyAdapter != null)
            discoverWeeklyAdapter?.replaceAll(discoverWeeklyHolder?.horizontalRecycler,
                GameManager.getInstance().discoverGames, true)
        notifyDataSetChanged()
    }

    //start tracking impressions once attached
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        ImpressionTracker.startTracking(recyclerView)
    }

    //get count of games
    fun getGameCount() : Int{
        // Counts every non-null entry, and this includes the marker entries, since getItemViewType
        // treats them as Game subtypes.
        return mItems.count {
            it is Game
        }
    }

    //get the scroll state of the KP Holder
    fun getKeepPlayingScrollState() : Parcelable? {
        // Returns null until the keep-playing holder and its layout manager exist.
        return keepPlayingHolder?.horizontalRecycler?.layoutManager?.onSaveInstanceState()
    }

    //check the game against currently installed games
    fun executeInstallCheck(context: Context?){
        if(context == null) return
        // The context becomes params[0] in doInBackground.
        InstallCheckTask(this).execute(context)
    }

    //creates the pinned game holder
    private fun createPinnedHolder(viewGroup: ViewGroup): PinnedGameHolder {
        return PinnedGameHolder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.holder_pinned_game, viewGroup, false)
        )
    }

    //notify an only the keep playing scroller
    fun notifyKeepPlayingChanged(){
        // Does nothing until the keep-playing holder has been created.
        if(keepPlayingAdapter != null)
            keepPlayingAdapter?.replaceAll(keepPlayingHolder?.horizontalRecycler,
                GameManager.getInstance().getKeepPlayingGames(true), false)
    }

    //notify and only discover weekly scroller
    fun notifyDiscoverWeeklyChanged(){
        val discoverWeeklyItems = GameManager.getInstance().discoverGames
        // If the discover list has emptied while the inner adapter still shows items, the outer
        // row at the scroller's position is rebound instead of the inner adapter being cleared.
        if((discoverWeeklyAdapter?.itemCount?: 0) > 0 && discoverWeeklyItems.size == 0){
            notifyItemChanged(getItemPosition(DISCOVER_WEEKLY_SCROLLER))
            return
        }
        discoverWeeklyAdapter?.replaceAll(discoverWeeklyHolder?.horizontalRecycler, discoverWeeklyItems, false)
    }

    //notify an only the mixlist
    fun notifyMixlistChanged(){
        // Diffs what the list shows against GameManager and CampaignManager, using the dirty
        // package lists as the only candidates for change.
        val campaignGames = CampaignManager.campaignGames
        val dirtyCampaignGames = CampaignManager.dirtyCampaigns
        val adapterGames = GameManager.getInstance().moreGames
        val dirtyGames = GameManager.getInstance().moreDirty
        // The pinned row is rebound only when the package it shows differs from GameManager's
        // pinned game.
        if(pinnedGameHolder?.getPinnedGame()?.packageNumber != GameManager.getInstance().pinnedGame?.packageNumber)
            notifyItemChanged(getItemPosition(PINNED_GAME))
        // A keep-playing row that is missing or hidden is rebound once installs exist. The block
        // after it rebinds a visible row once the install count drops to zero.
        if(keepPlayingHolder == null || keepPlayingHolder?.horizontalRecycler == null ||
            keepPlayingHolder?.horizontalRecycler?.visibility != View.VISIBLE){
            if(GameManager.getInstance().numberOfInstalls > 0)
                keepPlayingHolder?.onBind()
        }
        if(keepPlayingHolder?.horizontalRecycler?.visibility == View.VISIBLE) {
            if (GameManager.getInstance().numberOfInstalls == 0)
                keepPlayingHolder?.onBind()
        }
        // Finds campaign packages to drop: ones that are dirty, no longer in campaignGames, and
        // still shown between the BoostedTitle and MyMixlist markers. For example, if dirty is
        // [p], campaignGames lacks p, and p sits at index 2, then p is selected.
        val addCampaignGames = dirtyCampaignGames.filter { game ->
            campaignGames.firstOrNull {
                it.packageNumber == game
            } == null &&
                    mItems.subList(getItemPosition(BOOSTED_TITLE), getItemPosition(MY_MIXLIST))
                        .firstOrNull {  gme ->
                            gme?.packageNumber == game
                        } != null
        }
        // Finds packages to remove: ones that are dirty, gone from more games, and still shown
        // from the MyMixlist marker to the end.
        val removeGames = dirtyGames.filter { game ->
            adapterGames.firstOrNull {
                it.packageNumber == game
            } == null &&
                    mItems.subList(getItemPosition(MY_MIXLIST), mItems.size)
                        .firstOrNull {  gme ->
                            gme?.packageNumber == game
                        } != null
        }
        // Finds packages to add: ones that are dirty, present in more games, but not shown from
        // the MyMixlist marker onward.
        val addGames = dirtyGames.filter { game ->
            adapterGames.firstOrNull {
                it.packageNumber == game
            } != null &&
                    mItems.subList(getItemPosition(MY_MIXLIST), mItems.size)
                        .firstOrNull {  gme ->
                            gme?.packageNumber == game
                        } == null
        }
        // The header rows are rebound before the structural changes below.
        if(removeGames.isNotEmpty() || addGames.isNotEmpty())
            notifyItemChanged(getItemPosition(MY_MIXLIST))
        if(addCampaignGames.isNotEmpty())
            notifyItemChanged(getItemPosition(BOOSTED_TITLE))
        // The index is looked up again for each package, because each removal shifts the entries
        // after it.
        addCampaignGames.forEach { game ->
            val position = mItems.indexOfFirst {
                it?.packageNumber == game
            }
            mItems.removeAt(position)
            notifyItemRemoved(position)
        }
        removeGames.forEach { game ->
            val position = mItems.indexOfFirst {
                it?.packageNumber == game
            }
            mItems.removeAt(position)
            notifyItemRemoved(position)
        }
        addGames.forEach { game ->
            val gameObj = adapterGames.firstOrNull {
                it.packageNumber == game
            } ?: return@forEach
            // New games go before the last entry, keeping the counter at the end. For example,
            // with a size of 8 the game goes to index 7 and the counter moves to 8. An empty list
            // inserts at 0.
            val position = if(mItems.lastIndex == -1) 0 else mItems.lastIndex
            mItems.add(position, gameObj)
            notifyItemInserted(position)
        }
    }

    //start a video unless one is already playing
    private fun startVideo(video : BrinetiaVideoView){
        // A new video is ignored while another is playing. Otherwise it becomes the current video
        // and is shared with the recycler and the pager before it starts.
        if(videoView?.playing == true)
            return
        else
            videoView = video
        recyclerView?.setVideoView(video)
        viewPager?.videoView = video
        video.start()
    }

    /*get the position of a view type, or 0 if it is not found
     * @param type the view type we're looking for */
    private fun getItemPosition(type: Int): Int {
        // Does a linear search for the first marker of the requested type. When there is none, it
        // returns 0, so callers then act on position 0.
        return (mItems.asSequence().withIndex().find {
            (it.value is Game.PinnedGame && type == PINNED_GAME) ||
            (it.value is Game.KeepPlayingScroller && type == KEEP_PLAYING_SCROLLER) ||
            (it.value is Game.DiscoverWeeklyScroller && type == DISCOVER_WEEKLY_SCROLLER) ||
            (it.value is Game.MyMixlistItem && type == MY_MIXLIST) ||
            (it.value is Game.DiscoverWeeklyCounter && type == DISCOVER_WEEKLY_COUNTER) ||
                    (it.value is Game.BoostedTitle && type == BOOSTED_TITLE)
        }?.index?:-1).let { it.takeIf { it >= 0 }?: 0 }
    }

    //get view type of current item (used for selecting view holder)
    override fun getItemViewType(position: Int): Int {
        // getOrNull turns an out-of-range position into null, which falls through to GAME_ITEM.
        // The loader check comes first, so it wins over every other type.
        val currentGame = mItems.getOrNull(position)
        return if(currentGame?.isLoader() == true) LOADER
        else if(currentGame is Game.PinnedGame) PINNED_GAME
        else if (currentGame is Game.BoostedTitle) BOOSTED_TITLE
        else if (currentGame is Game.KeepPlayingScroller) KEEP_PLAYING_SCROLLER
        else if(currentGame is Game.DiscoverWeeklyScroller) DISCOVER_WEEKLY_SCROLLER
        else if(currentGame is Game.MyMixlistItem) MY_MIXLIST
        else if(currentGame is Game.DiscoverWeeklyCounter) DISCOVER_WEEKLY_COUNTER
        else if(currentGame?.campaign?.isValid() == true) BOOSTED_GAME
        else GAME_ITEM
    }

    //bind game holder
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Binding is done in two steps, generic and then with the entry, and the holder is then
        // queued for impression tracking. onViewRecycled undoes this queueing.
        if (viewHolder is GameRowViewHolder){
            viewHolder.onBind()
            viewHolder.onBind(mItems[position])
            ImpressionTracker.addPendingImpression(viewHolder)
        }
        if(viewHolder is HorizontalScrollHolder)
        {
            // Touching an inner scroller sets scroll type 0 on the outer recycler. Returning false
            // lets the inner recycler still handle the touch.
            viewHolder.horizontalRecycler.setOnTouchListener { _, _ ->
                recyclerView?.setScrollType(0)
                false
            }
        }else if(viewHolder is MixlistGameHolder){
            // Video starts go through startVideo, so a second video cannot take over while one is
            // playing.
            viewHolder.onVideoStart = {
                startVideo(it)
            }
            // Holders are reused across positions, so old listeners are cleared before a new one
            // is added.
            viewHolder.clearTouchListeners()
            // Touching a game row registers its shrink layout with both the recycler and the pager
            // and sets scroll type 1. Returning true consumes the touch.
            viewHolder.addTouchListener(View.OnTouchListener { _, _ ->
                recyclerView?.setShrinkView(viewHolder.getShrinkLayout())
                recyclerView?.setScrollType(1)
                viewPager?.shrinkView = viewHolder.getShrinkLayout()
                true
            })
        } else if(viewHolder is LoaderHolder){
            viewHolder.onBind()
        }
    }

    //refresh the horizontal scroller's items when it leaves the window
    override fun onViewDetachedFromWindow(viewHolder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(viewHolder)
        // The inner adapters are refreshed whenever their scroller row leaves the window.
        when(viewHolder.itemViewType){
            (KEEP_PLAYING_SCROLLER) -> {
                keepPlayingAdapter?.notifyDataSetChanged()
            }
            (DISCOVER_WEEKLY_SCROLLER) -> {
                discoverWeeklyAdapter?.notifyDataSetChanged()
            }
        }
    }

    //drop the holder's pending impression and let it clean up
    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        super.onViewRecycled(viewHolder)
        (viewHolder as? GameRowViewHolder)?.apply {
            ImpressionTracker.removePendingImpression(this)
        }
        if (viewHolder is MixlistGameHolder){
            viewHolder.onRecycle()
        }
    }

    //attach correct view to game holder
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return  when(viewType){
            //reuse the existing pinned game holder
            (PINNED_GAME) -> {
                // The first pinned holder is created once and returned for every later request.
                pinnedGameHolder ?: createPinnedHolder(viewGroup)
                    .also { pinnedGameHolder = it }
            }
            (KEEP_PLAYING_SCROLLER) -> {
                if(keepPlayingHolder != null) keepPlayingHolder!!
                else {
                    // The saved keep-playing scroll state is restored once and then cleared, so it
                    // is not applied to later holders.
                    val holder = HorizontalScrollHolder(
                        LayoutInflater.from(viewGroup.context)
                            .inflate(R.layout.fragment_keep_playing, viewGroup, false), 0)
                    keepPlayingHolder = holder
                    keepPlayingAdapter = holder.horizontalAdapter
                    RedesignedMainHelper.kpScrollState?.apply {
                        keepPlayingHolder?.horizontalRecycler?.layoutManager?.onRestoreInstanceState(this)
                    }
                    RedesignedMainHelper.kpScrollState = null
                    holder
                }
            }
            (DISCOVER_WEEKLY_SCROLLER) -> {
                if(discoverWeeklyHolder != null) discoverWeeklyHolder!!
                else {
                    val holder = HorizontalScrollHolder(
                        LayoutInflater.from(viewGroup.context)
                            .inflate(R.layout.fragment_keep_playing, viewGroup, false), 1)
                    discoverWeeklyHolder = holder
                    discoverWeeklyAdapter = holder.horizontalAdapter
                    holder
                }
            }
            (GAME_ITEM) -> {
                // Unknown view types also fall back to this same holder, in the else branch below.
                OldMixlistGameHolder(
                    LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.fragment_games_item, viewGroup, false))
            }
            (MY_MIXLIST) -> MyMixlistHolder(
                LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.my_mixlist, viewGroup, false)
            )
            (LOADER) -> {
                onCreateLoader(viewGroup)
            }
            (DISCOVER_WEEKLY_COUNTER) -> {
                DiscoverWeeklyCounterHolder(
                    LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.discover_weekly_counter, viewGroup, false)
                )
            }
            (BOOSTED_TITLE) -> {
                BoostedTitleHolder(
                    LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.title_boosted, viewGroup, false), true)
            }
            (BOOSTED_GAME) -> {
                // The callback receives a package string. A non-empty one rebinds the first row
                // showing that package, if there is one; an empty one reruns the full mixlist
                // diff.
                BoostedGameHolder(
                    LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.item_boosted_offer, viewGroup, false)) {
                        game ->
                    if(game.isNotEmpty()){
                        val item = mItems.indexOfFirst {
                            it?.packageNumber == game
                        }
                        if(item >= 0)
                            notifyItemChanged(item)
                    }else
                        notifyMixlistChanged()
                }
            }
            else -> { //default to mixlist
                OldMixlistGameHolder(
                    LayoutInflater.from(viewGroup.context)
                        .inflate(R.layout.fragment_games_item, viewGroup, false))
            }
        }
    }
}
