/*
 * Builds the bonus screen as a fixed sequence of section view types and creates one kind of card
 * for each type. The section list is computed from feature flags and manager checks when the
 * adapter is built. It is recomputed only when the special-invite card calls back. Holders for the
 * daily play, contest, social, newsletter and loyalty sections are kept in fields, so the host's
 * onResume and onDestroy calls reach them directly. The social and contest holders save their
 * layout state when recycled and get it back once on the next bind. On every bind, each
 * Listception holder gets the outer SmoothPaginatedRecycler and sets its scrollType when touched:
 * 0 for a nested horizontal list and 1 for a static card.
 */
package com.brinetia.brinetia.bonus

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.badges.Badge
import com.brinetia.brinetia.bonus.card.BonusUnitsCardHolder
import com.brinetia.brinetia.bonus.invite.BonusInviteSpecialHolder
import com.brinetia.brinetia.bonus.invite.InviteActivity
import com.brinetia.brinetia.bonus.invite.InviteManager
import com.brinetia.brinetia.bonus.newsletter.JoinNewsletterDialog
import com.brinetia.brinetia.bonus.social.SocialAdapter
import com.brinetia.brinetia.contests.ContestManager
import com.brinetia.brinetia.extensions.createDrawable
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.game.search.managers.SearchGamesManager
import com.brinetia.brinetia.imageutils.ProgressRingDrawable
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.loyaltystatus.LoyaltyProgressBar
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatus
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusActivity
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusManager
import com.brinetia.brinetia.loyaltystatus.LoyaltyStatusRenderer
import com.brinetia.brinetia.main.MainActivity
import com.brinetia.brinetia.mars.MarsRoverManager
import com.brinetia.brinetia.mixlist.gamelists.Listception
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.userbadges.DailyPlayBadge
import com.brinetia.brinetia.userbadges.UserBadgeManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.utils.Timer
import com.brinetia.brinetia.views.LoaderView
import com.brinetia.brinetia.views.RoundCornerShrinkable
import com.brinetia.brinetia.views.ShrinkableConstraintLayout
import com.brinetia.brinetia.views.recyclerviews.CollectionViewHolder
import com.brinetia.brinetia.views.recyclerviews.PercentLinearLayoutManager
import com.brinetia.brinetia.views.recyclerviews.SimpleViewHolder
import com.brinetia.brinetia.views.recyclerviews.SmoothPaginatedRecycler

class BonusUnitsAdapter : RecyclerView.Adapter<SimpleViewHolder<*>>() {

    /**
     * Computed once when the adapter is built. It is replaced only by the special-invite callback
     * in onCreateViewHolder, so other flag changes show up only in a new adapter.
     */
    private var items = getBonusOptions()

    private var recyclerView: SmoothPaginatedRecycler? = null
    private var contest: ContestCollectionViewHolder? = null
    private var social: SocialCollectionViewHolder? = null
    private var socialState: Parcelable? = null
    private var contestState: Parcelable? = null
    private var dailyPlay: DailyPlayViewHolder? = null
    private var newsletter: NewsletterViewHolder? = null
    private var loyaltyStatus: LoyaltyStatusViewHolder? = null

    /**
     * Each optional section becomes null through takeIf when its condition fails, and
     * listOfNotNull drops it while the order stays the same. For example, with the invite special
     * on, contests empty and loyalty off, the result is TITLE, SPECIAL_INVITE, DAILY_PLAY, SOCIAL,
     * NEWSLETTER. SPECIAL_INVITE_TYPE and INVITE_TYPE use opposite conditions on the same flag, so
     * exactly one of them is present.
     */
    private fun getBonusOptions(): List<Int> {
        // Loyalty status needs both the "loyalty_status" feature and a false result from
        // MarsRoverManager.isDeviceRooted().
        val isLoyaltyStatusEnabled = FeatureManager.checkEnabled("loyalty_status") && !MarsRoverManager.isDeviceRooted()
        val isInviteSpecialEnabled = InviteManager.isInviteSpecialEnabled()

        return listOfNotNull(
            TITLE_TYPE,
            SPECIAL_INVITE_TYPE.takeIf { isInviteSpecialEnabled },
            LOYALTY_STATUS_TYPE.takeIf { isLoyaltyStatusEnabled },
            DAILY_PLAY_TYPE,
            CONTESTS_TYPE.takeIf { !ContestManager.isEmpty() },
            INVITE_TYPE.takeIf { !isInviteSpecialEnabled },
            SOCIAL_TYPE,
            NEWSLETTER_TYPE
        )
    }

    override fun getItemCount() = items.size

    /**
     * The view type is the section constant itself. Because getBonusOptions lists each constant at
     * most once, every view type maps to a single position.
     */
    override fun getItemViewType(position: Int) = items[position]

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept only when the host list is a SmoothPaginatedRecycler. Otherwise the field stays
        // null and the notifyMainRecycler step in onBindViewHolder is skipped.
        this.recyclerView = (recyclerView as? SmoothPaginatedRecycler)
    }

    override fun onBindViewHolder(holder: SimpleViewHolder<*>, position: Int) {
        // Every holder gets the plain onBind first. The social and contest holders then also
        // receive the state saved in onViewRecycled, and that state is cleared so it is applied
        // only once.
        holder.onBind()
        if (holder is SocialCollectionViewHolder) {
            holder.onBind(socialState)
            socialState = null
        } else if (holder is ContestCollectionViewHolder) {
            holder.onBind(contestState)
            contestState = null
        }

        // The touch listener is installed again on each bind, so it always points at the recycler
        // this adapter is currently attached to.
        recyclerView?.let {
            (holder as? Listception)?.notifyMainRecycler(it)
        }
    }

    /**
     * Inflates the layout for the section type. The social, contest, daily play, loyalty and
     * newsletter holders are also stored in fields, so a later creation of the same type replaces
     * the stored reference with the newest holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder<*> {
        return when (viewType) {
            TITLE_TYPE -> {
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_recycler_header,
                    parent,
                    false
                ).let { TitleViewHolder(it) }
            }
            // Contests and social share the item_bonus_collection layout and differ only in their
            // holder class.
            CONTESTS_TYPE -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_bonus_collection,
                    parent,
                    false
                )
                val holder = ContestCollectionViewHolder(view)
                contest = holder
                holder
            }
            DAILY_PLAY_TYPE -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_bonus_daily,
                    parent,
                    false
                )
                val holder = DailyPlayViewHolder(view)
                dailyPlay = holder
                holder
            }
            SOCIAL_TYPE -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_bonus_collection,
                    parent,
                    false
                )
                val holder = SocialCollectionViewHolder(view)
                social = holder
                holder
            }
            INVITE_TYPE -> {
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_bonus_invite, parent, false)
                    .let { InviteViewHolder(it) }
            }
            LOYALTY_STATUS_TYPE -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_bonus_loyalty,
                    parent,
                    false
                )
                val holder = LoyaltyStatusViewHolder(view)
                loyaltyStatus = holder
                holder
            }
            SPECIAL_INVITE_TYPE -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_bonus_holiday_special,
                    parent,
                    false
                )

                // The callback re-reads the section list and redraws everything. If
                // InviteManager.isInviteSpecialEnabled() now returns false, SPECIAL_INVITE_TYPE
                // leaves the list and INVITE_TYPE takes a place after the contests.
                BonusInviteSpecialHolder(view) {
                    items = getBonusOptions()
                    this.notifyDataSetChanged()
                }
            }
            CARD_TYPE -> {
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_bonus_units, parent, false)
                        .let { BonusUnitsCardHolder(it) }
            }
            else -> {
                // The else branch handles NEWSLETTER_TYPE and any type not matched above. The
                // layout is picked from the user's newsletterBonus flag at creation time, and a
                // missing user counts as not redeemed.
                val isRedeemed = UserManager.localUser()?.newsletterBonus == true
                val view = LayoutInflater.from(parent.context).inflate(
                    if (isRedeemed) R.layout.item_bonus_newsletter_redeemed else R.layout.item_bonus_newsletter,
                    parent,
                    false
                )

                // The holder keeps the flag its layout was built with, so updateState can later
                // tell whether the user's state has moved away from it.
                val holder = NewsletterViewHolder(view, isRedeemed)
                newsletter = holder
                holder
            }
        }
    }

    /**
     * Only the contest holder has cleanup here, which cancels the timer views inside its nested
     * list.
     */
    fun onDestroy() {
        contest?.onDestroy()
    }

    /**
     * Each call is a no-op for a section whose holder was never created, for example contests when
     * ContestManager.isEmpty() was true.
     */
    fun onResume() {
        social?.onResume()
        dailyPlay?.loadDailyPlay()
        newsletter?.updateState()

        // Reload the loyalty status view only when it has been marked dirty
        if (LoyaltyStatusManager.isLoyaltyStatusBonusUnitsDirty()) {
            loyaltyStatus?.loadLoyaltyStatus()
        }
    }

    /**
     * State is read before onRecycle runs, so the next bind of the same type can restore the
     * nested list. There is one slot per type, which matches the single holder per type.
     */
    override fun onViewRecycled(holder: SimpleViewHolder<*>) {
        if (holder is SocialCollectionViewHolder) {
            socialState = holder.saveState
        } else if (holder is ContestCollectionViewHolder) {
            contestState = holder.saveState
        }
        holder.onRecycle()
        super.onViewRecycled(holder)
    }

    /**
     * The title and divider setup runs once at creation, not on each bind.
     */
    inner class TitleViewHolder(val view: View) : SimpleViewHolder<Any>(view), Listception {
        init {
            view.findViewById<TextView>(R.id.title)?.let {
                it.context?.let { context ->
                    it.text = context.getString(R.string.bonus_units_title)
                }
                if (SearchGamesManager.usingTab()) { // hide header when the search tab is used
                    it.visibility = View.GONE
                }
            }
            view.findViewById<View>(R.id.line)?.let {
                // INVISIBLE keeps the divider's space in the layout, while GONE on the title
                // removes it.
                it.visibility = View.INVISIBLE
            }
        }

        override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
            view.setOnTouchListener { _, _ ->
                // Touching this item switches the main recycler's scroll type
                recyclerView.scrollType = 1
                // Returning false leaves the touch unconsumed, so the card's own clicks and the
                // outer scrolling still receive it.
                false
            }
        }
    }

    inner class DailyPlayViewHolder(val view: View) :
            SimpleViewHolder<Any>(view),
            View.OnClickListener,
            Listception {

        /**
         * Nullable because the layout may lack the view. Each use below is skipped when it is
         * null.
         */
        val contents: ShrinkableConstraintLayout? = view.findViewById(R.id.bonus_daily)
        val loader: LoaderView? = view.findViewById(R.id.daily_play_item_loader)
        val dailyPlayView: View = view

        /**
         * Captured at creation and used for the badge request and the error dialog.
         */
        private var context: Context? = view.context

        /**
         * Stored as fields and replaced on every loadDailyPlay call, so only the latest lambdas
         * are passed to UserBadgeManager.getDailyPlay.
         */
        private var onSuccess: ((badge: Badge?) -> Unit)? = null
        private var onFailure: ((domain: String, message: String, code: Int) -> Unit)? = null

        /**
         * Read from the "daily_play" feature's "timed" parameter, defaulting to true. It decides
         * whether the ring shows time played and percentage progress, or the streak count with an
         * empty ring.
         */
        private var dailyPlayTimed = true

        init {
            dailyPlayTimed = FeatureManager.getFeature("daily_play")
                .getBooleanParam("timed", true)

            // Below Android N the title keeps the layout's default text, and only newer versions
            // get the emoji string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.findViewById<TextView>(R.id.bonus_title)?.let {
                    it.context?.let { context ->
                        it.text = context.getString(R.string.bonus_units_daily_play_title_emoji)
                    }
                }
            }
            contents?.setOnClickListener(this)

            // Loading starts as soon as the holder exists. The adapter's onResume runs it again.
            loadDailyPlay()
        }

        fun loadDailyPlay() {
            // The contents stay hidden behind the loader until a DailyPlayBadge arrives. No badge
            // only stops the loader.
            contents?.visibility = View.INVISIBLE
            // Hiding the contents before showing the loader means a stale badge is never visible
            // while a reload runs.
            loader?.show()

            onSuccess = { badge: Badge? ->
                if (badge == null) loader?.cancel()
                (badge as? DailyPlayBadge)?.let {
                    loadProgress(it, dailyPlayView)
                    loader?.cancel()
                    contents?.visibility = View.VISIBLE
                }
                Unit
            }

            // The failure handler closes the loader and shows an error dialog with the reported
            // domain, message and code, while the contents stay hidden.
            context?.let {
                onFailure = { domain, message, code ->
                    loader?.cancel()
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(it, domain, message, code)
                }

                UserBadgeManager.getDailyPlay(it, onSuccess, onFailure)
            }
        }

        /**
         * Draws the progress ring, the streak line, the reward text and the reward amount from one
         * badge. The view argument is the holder's root view.
         */
        fun loadProgress(badge: DailyPlayBadge, view: View?) {
            view?.context?.let {
                val progressCircle = view.findViewById<ImageView>(R.id.progress_circle)

                // Radius, stroke width and text size come from companion constants converted by
                // ScreenUtils.getPixels. The ring's background is removed, and its centre text is
                // chosen by dailyPlayTimed.
                val drawable = ProgressRingDrawable(
                    it,
                    themeAttr = R.attr.drawableOnDark,
                    radius = ScreenUtils.getPixels(it, progressBarRadius),
                    width = ScreenUtils.getPixels(it, progressBarWidth),
                    progressColorAttr = R.attr.dailyPlayInactiveRed
                ).removeBackground(
                    remove = true
                ).drawText(
                    text = if (dailyPlayTimed) badge.timePlayedText else badge.currentStreak.toString(),
                    it.getAttrColor(R.attr.textOnDark),
                    ScreenUtils.getPixels(it, progressBarCenterTextSize),
                    maxAlpha = 255,
                    it
                )

                progressCircle?.setImageDrawable(drawable)
                // The listener is attached before start, so every animation frame pushes the new
                // fill value into the drawable and redraws the image.
                drawable.progressFill.addUpdateListener { updatedAnimation ->
                    val value = updatedAnimation.animatedValue as Float
                    progressCircle?.invalidateDrawable(drawable.setIncrementalPercentage(value))
                }

                // The target fill is 1 for a complete badge, percentageComplete for a timed one,
                // and 0 otherwise. So an incomplete untimed badge shows an empty ring.
                drawable.setFinalPercentage(
                    if (badge.isComplete) {
                        1f
                    } else if (dailyPlayTimed) {
                        badge.percentageComplete
                    } else {
                        0f
                    }
                )
                drawable.progressFill.start()

                view.findViewById<TextView>(R.id.daily_play_bonus_streak)?.apply {
                    // The streak text auto-sizes uniformly between 12 and 18 sp in steps of 2.
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                            this, progressBarStreakTextMinSize,
                            progressBarStreakTextMaxSize, 2, TypedValue.COMPLEX_UNIT_SP)

                    val rawStreak = it.getString(if (badge.isComplete) {
                        R.string.daily_play_bonus_streak_complete
                    } else {
                        R.string.daily_play_bonus_streak_active
                    })

                    // The streak number goes into the chosen template first, and then the daily
                    // play icon is inserted into that text at a size of 14 by 15.4 through
                    // ScreenUtils.getPixels.
                    val streakText = StringHelper.insertString(rawStreak, badge.currentStreak.toString())

                    text = StringHelper.insertDrawable(
                        streakText,
                        it.createDrawable(R.drawable.icon_daily_play_white),
                        ScreenUtils.getPixels(it, 14F),
                        ScreenUtils.getPixels(it, 15.4F)
                    )
                }

                // Integer arithmetic on the streak. For a streak of 10, remaining is 7 - 3 = 4 and
                // the next goal is 7 + 1*7 = 14. For a streak of 6, remaining is 1 and the goal is
                // 7. For a streak of 14, remaining is 7 and the goal is 21, so an exact multiple
                // of 7 never gives 0.
                var streakCompleteRemaining = 7 - badge.currentStreak % 7
                val nextStreakCompleteGoal = 7 + badge.currentStreak / 7 * 7

                view.findViewById<TextView>(R.id.daily_play_bonus_reward)?.let {
                    // The checks run in order. A complete "daily" badge gets a fixed string. A
                    // complete badge with one day left gets the one-day weekly text. An incomplete
                    // badge gets the daily text with goalTimePlayed / 60000 (for example 900000
                    // gives 15) or the weekly text with the next goal. Any other complete badge
                    // gets the weekly-complete text with the days remaining.
                    val baseText = if (badge.isComplete && badge.economyType == "daily") {
                        it.context.getString(R.string.daily_play_bonus_daily_complete)
                    } else {
                        val rawText: String
                        val extraText: String

                        if (badge.isComplete && streakCompleteRemaining == 1) {
                            rawText = it.context.getString(R.string.daily_play_bonus_weekly_complete_one_day)
                            extraText = streakCompleteRemaining.toString()
                        } else if (!badge.isComplete) {
                            if (badge.economyType == "daily") {
                                rawText = it.context.getString(R.string.daily_play_bonus_daily_active)
                                extraText = (badge.goalTimePlayed / 60000).toString()
                            } else {
                                rawText = it.context.getString(R.string.daily_play_bonus_weekly_active)
                                extraText = nextStreakCompleteGoal.toString()
                            }
                        } else {
                            rawText = it.context.getString(R.string.daily_play_bonus_weekly_complete)
                            extraText = streakCompleteRemaining.toString()
                        }

                        StringHelper.insertString(rawText, extraText)
                    }

                    it.text = baseText
                }

                view.findViewById<TextView>(R.id.daily_play_bonus_amount)?.let {
                    // Picks the index passed to getReward. A complete daily badge with streak 3
                    // gives 2 and an incomplete one gives 3. A non-daily badge with streak 10
                    // gives 14 - 1 = 13.
                    val streakIndex = if (badge.isComplete && badge.economyType == "daily") {
                        badge.currentStreak - 1
                    } else {
                        if (badge.economyType == "daily") {
                            badge.currentStreak
                        } else {
                            nextStreakCompleteGoal - 1
                        }
                    }

                    it.text = badge.getReward(streakIndex).toString()
                }
            }
        }

        override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
            view.setOnTouchListener { _, _ ->
                // Touching this item switches the main recycler's scroll type
                recyclerView.scrollType = 1
                false
            }
        }

        /**
         * From MainActivity, a click opens the drop-down in place. From BonusUnitsActivity, it
         * starts MainActivity with "daily_play_dropdown" set and fades out. Any other context type
         * does nothing.
         */
        override fun onClick(v: View?) {
            v?.context?.let {
                if (it is MainActivity) {
                    it.forceDropDown(0)
                } else if (it is BonusUnitsActivity) {
                    val intent = Intent(it, MainActivity::class.java).apply {
                        putExtra("daily_play_dropdown", true)
                    }

                    it.startActivity(intent)
                    it.overridePendingTransition(R.anim.nothing, R.anim.fadeout)
                }
            }
        }
    }

    inner class ContestCollectionViewHolder(val view: View) : CollectionViewHolder<Any>(view), Listception {

        var recycler: RecyclerView? = view.findViewById(R.id.bonus_collection)
        /**
         * A horizontal PercentLinearLayoutManager drives the nested contest list, and the
         * layoutManager override exposes it to CollectionViewHolder.
         */
        override val layoutManager = PercentLinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
        val contestAdapter = ContestAdapter()

        init {
            // The emoji title is used from Android N upward, and the plain title below it.
            view.findViewById<TextView?>(R.id.bonus_title)?.let {
                it.context?.let { context ->
                    it.text = context.getString(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            R.string.bonus_units_contest_title_emoji
                        } else {
                            R.string.bonus_units_contest_title
                        }
                    )
                }
            }

            recycler?.let {
                it.layoutManager = layoutManager
                it.adapter = contestAdapter
            }
        }

        /**
         * The item count is read at bind time. With more than one contest, the same listener goes
         * on the nested adapter and the card and sets scrollType 0 on ACTION_DOWN. With one
         * contest or none, the card acts like a static row and sets 1 on any touch.
         */
        override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
            when {
                contestAdapter.itemCount > 1 -> {
                    val touchListener = View.OnTouchListener { _, event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            // Touching the contest recycler switches the main recycler's scroll type
                            recyclerView.scrollType = 0
                        }

                        false
                    }

                    contestAdapter.setNestedScrollListener(touchListener)
                    view.setOnTouchListener(touchListener)
                }
                else -> {
                    view.setOnTouchListener { _, _ ->
                        // Touching this item switches the main recycler's scroll type
                        recyclerView.scrollType = 1
                        false
                    }
                }
            }
        }

        /**
         * Called through the adapter's onDestroy. It cancels the timer views found in the nested
         * recycler, which is a no-op if that recycler is missing.
         */
        fun onDestroy() {
            Timer.cancelAllTimerViews(recycler)
        }
    }

    inner class InviteViewHolder(val view: View) :
        SimpleViewHolder<Any>(view),
        View.OnClickListener,
        Listception {

        val contents: ShrinkableConstraintLayout? = view.findViewById(R.id.bonus_invite)

        init {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.findViewById<TextView>(R.id.bonus_title)?.let {
                    it.context?.let { context ->
                        it.text = context.getString(R.string.bonus_units_invite_title_emoji)
                    }
                }
            }

            // OneTimeClickListener wraps the click, which first goes through
            // UserManager.promptSignupWall with the "GUEST_CONVERT_BONUS" source. onClick then
            // runs with the contents view.
            contents?.let {
                it.setOnClickListener(
                    OneTimeClickListener {
                        UserManager.promptSignupWall(it.context, "GUEST_CONVERT_BONUS") {
                            onClick(it)
                        }
                    }
                )
            }
            // The reward amount is read once at creation, so a later change to InviteManager's
            // base units shows only in a new holder.
            view.findViewById<TextView>(R.id.description_reward)?.text = InviteManager.getBaseInviterUnits().toString()
        }

        override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
            view.setOnTouchListener { _, _ ->
                // Touching this item switches the main recycler's scroll type
                recyclerView.scrollType = 1
                false
            }
        }

        override fun onClick(v: View?) {
            v?.context?.let {
                // The slide-in transition is applied only when the view's context is an Activity.
                it.startActivity(Intent(it, InviteActivity::class.java))
                (it as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }
        }
    }

    inner class SocialCollectionViewHolder(val view: View) : CollectionViewHolder<Any>(view), Listception {

        /**
         * Unlike the contest card, this one uses a plain horizontal LinearLayoutManager.
         */
        override val layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
        val socialAdapter = SocialAdapter()

        init {
            view.findViewById<TextView?>(R.id.bonus_title)?.let {
                it.context?.let { context ->
                    it.text = context.getString(R.string.bonus_units_social_title_emoji)
                }
            }

            view.findViewById<RecyclerView>(R.id.bonus_collection)?.let {
                it.layoutManager = layoutManager
                it.adapter = socialAdapter
            }
        }

        /**
         * Unlike the contest card, this always treats the card as a nested scroller, whatever
         * number of items socialAdapter holds. It sets scrollType 0 on ACTION_DOWN both from the
         * nested adapter and from the card.
         */
        override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
            val touchListener = View.OnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // Touching the nested recycler switches the main recycler's scroll type
                    recyclerView.scrollType = 0
                }

                false
            }

            socialAdapter.nestedScrollListener = touchListener
            view.setOnTouchListener(touchListener)
        }

        /**
         * Forwards the adapter's onResume to the nested social list.
         */
        fun onResume() {
            socialAdapter.onResume()
        }
    }

    /**
     * isRedeemed is fixed for the holder's lifetime because it matches the layout inflated in
     * onCreateViewHolder.
     */
    inner class NewsletterViewHolder(val view: View, private val isRedeemed: Boolean) :
            SimpleViewHolder<Any>(view), Listception {

        init {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.findViewById<TextView>(R.id.bonus_title)?.let {
                    it.context?.let { context ->
                        it.text = context.getString(R.string.bonus_units_newsletter_title_emoji)
                    }
                }
            }

            // The click goes through the signup wall with the "GUEST_CONVERT_BONUS" source before
            // the newsletter dialog opens.
            view.findViewById<View?>(R.id.bonus_newsletter)?.setOnClickListener {
                UserManager.promptSignupWall(it.context, "GUEST_CONVERT_BONUS") {
                    onClick(it)
                }
            }
        }

        override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
            view.setOnTouchListener { _, _ ->
                // Touching this item switches the main recycler's scroll type
                recyclerView.scrollType = 1
                false
            }
        }

        override fun onClick(v: View?) {
            v?.context?.let {
                JoinNewsletterDialog(it).show()
            }
        }

        /**
         * A missing user or a newsletterBonus value that differs from the inflated layout requests
         * a change at this holder's adapter position. A matching state leaves the card untouched.
         */
        fun updateState() {
            val user = UserManager.localUser()
            if (user == null || isRedeemed != user.newsletterBonus) {
                notifyItemChanged(adapterPosition)
            }
        }
    }

    inner class LoyaltyStatusViewHolder(val view: View) : SimpleViewHolder<Any>(view),  Listception {

        /**
         * Kept so onClick can attach its bundle to the analytics event. It is null until the first
         * successful load.
         */
        var fetchedLoyaltyStatus: LoyaltyStatus? = null

        /**
         * Captured at creation and used both for loading and for starting the activity in onClick.
         */
        private var context: Context? = view.context
        val contents: ShrinkableConstraintLayout? = view.findViewById(R.id.bonus_loyalty_units)
        val loader: LoaderView? = view.findViewById(R.id.loyalty_status_item_loader)
        val loyaltyStatusView: View = view

        init {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.findViewById<TextView>(R.id.bonus_title)?.let {
                    it.context?.let { context ->
                        it.text = context.getString(R.string.bonus_units_loyalty_status_title_emoji)
                    }
                }
            }

            contents?.setOnClickListener(OneTimeClickListener { onClick(it) })
            loadLoyaltyStatus()
        }

        fun loadLoyaltyStatus() {
            contents?.visibility = View.INVISIBLE
            loader?.show()

            // fetchedLoyaltyStatus is overwritten on every result, including null. Only a non-null
            // status is rendered, which also closes the loader and reveals the contents.
            val localOnSuccess: (status: LoyaltyStatus?) -> Unit = { status: LoyaltyStatus? ->
                fetchedLoyaltyStatus = status
                status?.let {
                    loadProgress(it, loyaltyStatusView)
                    loader?.cancel()
                    contents?.visibility = View.VISIBLE
                }
                Unit
            }

            context?.let {
                val localOnFailure: (domain: String, message: String, code: Int) -> Unit =  { domain: String, message: String, code: Int ->
                    loader?.cancel()
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(it, domain, message, code)
                }

                // The request goes out only when the captured context exists. Failures close the
                // loader and show the error dialog.
                LoyaltyStatusManager.getLoyaltyStatus(it, localOnSuccess, localOnFailure)
            }
        }

        /**
         * LoyaltyStatusRenderer turns the status into the level title and hex drawable. The card
         * background, progress bar, level text and hex image are all set from that renderer and
         * the status.
         */
        fun loadProgress(status: LoyaltyStatus, view: View?) {
            view?.context?.let { ctx ->
                val renderer = LoyaltyStatusRenderer(ctx, status)
                view.findViewById<RoundCornerShrinkable>(R.id.bonus_loyalty_units).setImageDrawable(
                        ctx.createDrawable(R.drawable.background_loyalty_status))
                view.findViewById<LoyaltyProgressBar>(R.id.bonus_loyalty_progress_bar).renderProgressBar(
                        status, renderer, true, false, true)
                view.findViewById<TextView>(R.id.bonus_units_loyalty_level).setText(renderer.bonusUnitsTitle)
                view.findViewById<ImageView>(R.id.bonus_units_loyalty_hex).setImageDrawable(ctx.createDrawable(renderer.bonusUnitsTitleHex))
            }
        }

        override fun notifyMainRecycler(recyclerView: SmoothPaginatedRecycler) {
            view.setOnTouchListener { _, _ ->
                // Touching this item switches the main recycler's scroll type
                recyclerView.scrollType = 1
                false
            }
        }

        // Opens the loyalty status activity when the card is clicked
        override fun onClick(v: View?) {
            // The bundle is null when no status has loaded yet, and the event is logged in either
            // case.
            val bundle = fetchedLoyaltyStatus?.createBundle()
            Analytics.logEvent("LOYALTY_STATUS_BONUS_UNITS_CLICKED", bundle)
            val loyaltyStatusIntent = Intent(context, LoyaltyStatusActivity::class.java)
            context?.startActivity(loyaltyStatusIntent)

            // Fade in the loyalty status activity
            (context as? Activity)?.overridePendingTransition(R.anim.fadein, R.anim.nothing)
        }
    }

    companion object {
        const val NEWSLETTER_EXTRA = "newsletter_extra"

        /**
         * Each value must be distinct because getItemViewType returns it directly and
         * onCreateViewHolder dispatches on it. NEWSLETTER_TYPE has no branch of its own and
         * reaches the else case.
         */
        private const val TITLE_TYPE = 1
        private const val DAILY_PLAY_TYPE = 2
        private const val CONTESTS_TYPE = 3
        private const val INVITE_TYPE = 4
        private const val SOCIAL_TYPE = 5
        private const val NEWSLETTER_TYPE = 6
        private const val LOYALTY_STATUS_TYPE = 7
        private const val SPECIAL_INVITE_TYPE = 8
        private const val CARD_TYPE = 9

        /**
         * The radius, width and centre text size are passed through ScreenUtils.getPixels for the
         * progress ring. The two streak sizes are sp bounds for the auto-sizing text.
         */
        private const val progressBarRadius = 30
        private const val progressBarWidth = 6
        private const val progressBarCenterTextSize = 16
        private const val progressBarStreakTextMinSize = 12
        private const val progressBarStreakTextMaxSize = 18
    }
}
