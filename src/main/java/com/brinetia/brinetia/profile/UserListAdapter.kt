/*
 * RecyclerView adapter for a paginated user list that also carries special rows: a loader, a
 * find-friends button, a contest winner card and game room details. Special rows are stored as
 * User.EmptyUser entries whose type is their view type, so getItemViewType, onCreateViewHolder and
 * onBindViewHolder all switch on the same companion constants. addUsers de-duplicates against the
 * current rows by uid, and getPagingStamp gives the caller the cursor for the next page.
 * checkUsers copies follow flags from FollowingAndBlockManager into rows already shown. Contest
 * and game room data are kept in fields and bound when their rows are displayed.
 */
package com.brinetia.brinetia.profile

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.AttrRes
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.contests.Contest
import com.brinetia.brinetia.contests.WinnerHolder
import com.brinetia.brinetia.gamedetails.gamerooms.GameRoom
import com.brinetia.brinetia.gamedetails.gamerooms.gameroomdetails.GameRoomDetailsHolder
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter
import com.brinetia.brinetia.user.FollowingAndBlockManager
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager

/**
 * adapterType and backgroundColor are handed to each UserListViewHolder; backgroundColor also goes
 * to PaginatedAdapter.
 */
class UserListAdapter(private val adapterType: Int, @AttrRes val backgroundColor: Int) :

        PaginatedAdapter<User>(backgroundColor) {

    companion object {

        const val ADAPTER_TYPE_CONTEST = 0
        const val ADAPTER_TYPE_GAME_ROOM = 1
        const val ADAPTER_TYPE_OTHER = 2

        /**
         * These are RecyclerView view types and also the values stored in EmptyUser.type; their
         * numbers overlap with, but are separate from, the ADAPTER_TYPE values above.
         */
        private const val LOADER_TYPE = 0
        private const val USER_REQUEST_TYPE = 1
        private const val FRIEND_BUTTON_TYPE = 2
        private const val CONTEST_WINNER_TYPE = 3
        private const val GAME_ROOM_DETAILS_TYPE = 4
    }

    private var mContest: Contest? = null
    private var mGameRoom: GameRoom? = null

    /**
     * Returns the entries of list whose uid appears nowhere in users, in list order; for example,
     * existing A,B and new B,C gives [C]. Duplicates within list itself are kept.
     */
    private fun findInList(list: List<User>, users: List<User>): MutableList<User> {
        val uniqueUsers = mutableListOf<User>()
        for (user in list) {
            users.find { it.uid == user.uid } ?: uniqueUsers.add(user)
        }
        return uniqueUsers
    }

    /**
     * Stores the contest, then rebinds the winner row in place if it exists; otherwise it appends
     * one at the end.
     */
    fun addContestWinner(contest: Contest) {
        mContest = contest
        val isAdded = mItems.find { it is User.EmptyUser && it.type == CONTEST_WINNER_TYPE }
        if (isAdded != null) {
            notifyItemChanged(mItems.indexOf(isAdded))
        } else {
            mItems.add(User().EmptyUser(CONTEST_WINNER_TYPE))
            notifyItemInserted(mItems.lastIndex)
        }
    }

    fun addFindFriendsButton() {
        val isAdded = mItems.find { it is User.EmptyUser && it.type == FRIEND_BUTTON_TYPE }
        if(isAdded != null) return
        mItems.add(User().EmptyUser(FRIEND_BUTTON_TYPE))
        notifyItemInserted(mItems.lastIndex)
    }

    /**
     * The details row is always inserted at index 0, so an existing one is refreshed by changing
     * position 0.
     */
    fun addGameRoomDetails(gameRoom: GameRoom) {
        mGameRoom = gameRoom
        val isAdded = mItems.find { it is User.EmptyUser && it.type == GAME_ROOM_DETAILS_TYPE }
        if (isAdded != null) {
            notifyItemChanged(0)
        } else {
            mItems.add(0, User().EmptyUser(GAME_ROOM_DETAILS_TYPE))
            notifyItemInserted(0)
        }
    }

    /**
     * Appends only users not already present, sorted newest followStamp first within this batch;
     * rows already shown are not re-sorted. Returns the number appended, which is 0 when all are
     * duplicates.
     */
    fun addUsers(newUsers: List<User>): Int {
        val prevCount = mItems.size

        val userList = findInList(newUsers, mItems)
        if(userList.isNotEmpty()) {
            if(userList.size > 1) userList.sortByDescending { it.followStamp }

            mItems.addAll (userList)

            notifyItemRangeInserted (prevCount, userList.size)
        }

        return userList.size
    }

    /**
     * Rows with no uid match in the manager's list are left as they are, and only rows whose flags
     * differ are rebound.
     */
    fun checkUsers() {
        val checkedUsers = FollowingAndBlockManager.getUsers()
        val checkCount = mItems.size

        for(i in 0 until checkCount) {
            val user = mItems[i]
            val recentUser = checkedUsers.find { it.uid == user.uid } ?: continue
            if(recentUser.localFollowsUser != user.localFollowsUser || recentUser.userFollowsLocal != user.userFollowsLocal) {
                // User follow status has changed
                user.localFollowsUser = recentUser.localFollowsUser
                user.userFollowsLocal = recentUser.userFollowsLocal
                notifyItemChanged(i)
            }
        }
    }

    override fun getItemCount() = mItems.size

    /**
     * isLoader is checked first. EmptyUser rows return their stored type, so a find-friends row
     * yields FRIEND_BUTTON_TYPE (2).
     */
    override fun getItemViewType(position: Int): Int {
        val user = mItems[position]
        return when {
            user.isLoader() -> LOADER_TYPE
            user is User.EmptyUser -> user.type
            else -> USER_REQUEST_TYPE
        }
    }

    /**
     * Picks the entry with the smallest followStamp and treats a stamp of 0 or less as now, so
     * such entries never count as oldest. For example, stamps 500, 0 and 300 with now at 1000 give
     * 300. An empty list gives now, and a single entry returns its own stamp.
     */
    fun getPagingStamp(): Long{
        val now = System.currentTimeMillis()

        var oldestEntry: User? = null
        val iterator = mItems.iterator()

        if (iterator.hasNext()) {
            oldestEntry = iterator.next()
            if (iterator.hasNext()) {
                var oldestStamp = if (oldestEntry.followStamp > 0) oldestEntry.followStamp else now

                do {
                    val entry = iterator.next()
                    val entryStamp =
                            if (entry.followStamp > 0) entry.followStamp
                            else now

                    if (oldestStamp > entryStamp) {
                        oldestEntry = entry
                        oldestStamp = entryStamp
                    }
                } while (iterator.hasNext())
            }
        }

        return oldestEntry?.followStamp ?: now
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val user = mItems[position]

        // The winner and details rows are left unbound while their contest or game room field is
        // null.
        when (holder) {
            is LoaderHolder -> holder.onBind()
            is UserListViewHolder -> holder.onBind(user)
            is WinnerHolder -> mContest?.let { holder.onBind(it) }
            is GameRoomDetailsHolder -> mGameRoom?.let { holder.onBind(it) }
        }
    }

    /**
     * The else branch covers USER_REQUEST_TYPE and any other unmatched type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            LOADER_TYPE -> onCreateLoader(parent)
            FRIEND_BUTTON_TYPE -> {
                val view = LayoutInflater.from(parent.context).inflate (R.layout.item_friends_button, parent, false)
                FriendsButtonViewHolder(view)
            }
            CONTEST_WINNER_TYPE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_contest_winner, parent, false)
                WinnerHolder(view)
            }
            GAME_ROOM_DETAILS_TYPE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_game_room_details, parent, false)
                GameRoomDetailsHolder(view)
            }
            else -> {
                // The layout is chosen when each holder is created: local users for whom
                // isOnlyMeUser is true get the no-follow layout, and existing recycled holders
                // keep the layout they were created with.
                return if (UserManager.localUser()?.isOnlyMeUser() == true) {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.user_list_item_no_follow, parent, false)
                    UserListViewHolder(view, adapterType, backgroundColor)
                } else {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.user_list_item, parent, false)
                    UserListViewHolder(view, adapterType, backgroundColor)
                }
            }
        }
    }
}
