/*
 * Shows a game's chat rooms in a paginated, pull-to-refresh list kept in step with the room
 * manager held by UltraRoomManager. onViewCreated wires the views and adapter and starts a first
 * reset fetch; onResume syncs the adapter, starts a periodic refresh and registers manager
 * listeners, which onPause cancels and clears again. Timer ticks and manager callbacks are posted
 * to the main looper before touching the adapter or views. The fragment asks the manager to fetch
 * or update, then calls adapter methods to reflect the result.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomfragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.gamedetails.GameDetails
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.LoaderView
import java.util.Timer
import java.util.TimerTask

class GameRoomsFragment : Fragment() {

    companion object {
        /**
         * Milliseconds, used as both the initial delay and the period, so the first timed refresh
         * comes 30 s after onResume and then every 30 s.
         */
        const val REFRESH_DELAY: Long = 30000
    }

    private var mGame: Game? = null

    private var mSwipeContainer: SwipeRefreshLayout? = null
    private var mRecyclerView: PaginatedRecycler? = null
    private var mRoomAdapter: GameRoomAdapter? = null
    private var mLoaderView: LoaderView? = null
    /**
     * One Timer lives as long as the fragment; onPause cancels only the task, and a cancelled
     * TimerTask can't be scheduled again, so onResume builds a new one each time.
     */
    private val mTimer = Timer()
    private var mTimerTask: TimerTask? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_game_rooms, container, false)
    }

    override fun onPause() {
        super.onPause()

        // Clearing the listeners with null stops the manager from calling back into this fragment
        // while it is paused.
        mTimerTask?.cancel()

        UltraRoomManager.currentGameChatRoomManager?.setGameRoomListener(null)
        UltraRoomManager.currentGameChatRoomManager?.setGameRoomRemoveListener(null)
        UltraRoomManager.currentGameChatRoomManager?.setGameRoomAddListener(null)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Ends the Timer's background thread once this fragment is gone.
        mTimer.cancel()
    }

    override fun onResume() {
        super.onResume()

        UltraRoomManager.currentGameChatRoomManager?.finishCreator = false
        UltraRoomManager.currentGameChatRoomManager?.finishChat = false

        // Refreshes only the rows currently on screen, before the adapter is re-synced below.
        updateRooms()

        // Runs only when the recycler and its context exist; rooms are added first, then updated,
        // then removed.
        mRecyclerView?.context?.let {
            mRoomAdapter?.addCreatedRooms(it)
            mRoomAdapter?.addJoinedRooms(it)
            mRoomAdapter?.updateRooms()
            mRoomAdapter?.removeRooms(it)
        }

        // Periodically refresh the listed rooms on the main thread
        mTimerTask?.cancel()
        mTimerTask = object : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's own background thread, so the refresh is posted to
                // the main thread where views may be changed.
                Handler(Looper.getMainLooper()).post {
                    mRecyclerView?.let { recyclerView ->
                        recyclerView.context?.let { context ->
                            updateGameRooms(context)
                        }
                    }
                }
            }
        }
        mTimer.scheduleAtFixedRate(mTimerTask, REFRESH_DELAY, REFRESH_DELAY)

        // Updates the one room passed in and asks the host activity to refresh its tabs only if it
        // is a GameDetails.
        UltraRoomManager.currentGameChatRoomManager?.setGameRoomListener {
            Handler(Looper.getMainLooper()).post {
                mRoomAdapter?.updateGameRoom(it)
                (mRecyclerView?.context as? GameDetails)?.refreshTabs()
            }
        }

        UltraRoomManager.currentGameChatRoomManager?.setGameRoomRemoveListener {
            Handler(Looper.getMainLooper()).post {
                mRecyclerView?.let { recyclerView ->
                    recyclerView.context?.let { context ->
                        mRoomAdapter?.removeRooms(context)
                    }
                }
            }
        }

        UltraRoomManager.currentGameChatRoomManager?.setGameRoomAddListener {
            Handler(Looper.getMainLooper()).post {
                mRecyclerView?.let { recyclerView ->
                    recyclerView.context?.let { context ->
                        mRoomAdapter?.addJoinedRooms(context)
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The as? cast leaves mGame null when the argument is missing or of another type.
        mGame = arguments?.getSerializable("com.brinetia.brinetia.GAME_DETAILS") as? Game

        mRecyclerView = view.findViewById(R.id.room_recycler)
        mSwipeContainer = view.findViewById(R.id.room_refresh)

        mLoaderView = view.findViewById(R.id.room_loader)

        mRoomAdapter = GameRoomAdapter(
                view.context
        )

        mRecyclerView?.adapter = mRoomAdapter
        mRecyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        mSwipeContainer?.setColorSchemeColors(
                view.context.getAttrColor(R.attr.colorAccent)
        )

        // A pull-to-refresh performs the same reset fetch as the first load.
        mSwipeContainer?.setOnRefreshListener {
            fetchRooms(view.context, true)
        }

        // Stays visible until the first fetch's success or failure callback cancels it.
        mLoaderView?.show()

        fetchRooms(view.context, true)

        addPagination(view.context)
    }

    private fun addPagination(context: Context) {
        mRecyclerView?.setGetMoreItems {
            val onSuccess: () -> Unit = {
                mRoomAdapter?.removeLoader()
                mRoomAdapter?.addPaginatedRooms(context)
            }

            val onFailure:
                    (errDomain: String, errMessage: String, errCode: Int) -> Unit =
                { errDomain, errMessage, errCode ->
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(
                            context, errDomain, errMessage, errCode
                    )
                    mRoomAdapter?.removeLoader()
                }

            // Loads the next page without resetting; the loader row is added only when this
            // returns true, so a false result or a null manager adds nothing.
            val success = UltraRoomManager.currentGameChatRoomManager?.fetchItems(
                    context, false, onSuccess, onFailure
            )

            if (success == true) {
                mRoomAdapter?.addLoader(GameRoomLoader())
            }
        }
    }

    private fun fetchRooms(
            context: Context,
            reset: Boolean
    ) {
        // Both callbacks stop the loader and the swipe spinner, so neither stays on after a
        // response.
        val onSuccess: () -> Unit = {
            mLoaderView?.cancel()
            mSwipeContainer?.isRefreshing = false
            mRoomAdapter?.addGameRooms(context)
            (context as? GameDetails)?.refreshTabs()
        }

        val onFailure:
                (errDomain: String, errMessage: String, errCode: Int) -> Unit =
            { errDomain, errMessage, errCode ->
                mLoaderView?.cancel()
                mSwipeContainer?.isRefreshing = false
                BrinetiaErrorDialog.createBrinetiaErrorDialog(
                        context, errDomain, errMessage, errCode
                )
            }

        // With no current manager nothing is fetched and no callback runs, so the loader shown in
        // onViewCreated stays visible.
        UltraRoomManager.currentGameChatRoomManager?.fetchItems(
                context, reset, onSuccess, onFailure
        )
    }

    private fun updateGameRooms(context: Context) {
        val onSuccess: () -> Unit = {
            mRoomAdapter?.updateGameRooms()
        }

        // The failure callback is null, so a failed timed refresh shows no error dialog.
        UltraRoomManager.currentGameChatRoomManager?.updateGameRooms(context, onSuccess, null)
    }

    private fun updateRooms() {
        // childCount counts only the item views attached to the recycler, not every room in the
        // adapter.
        val childCount = mRecyclerView?.childCount ?: 0
        for (i in 0 until childCount) {
            val view = mRecyclerView?.getChildAt(i)
            view?.let {
                (mRecyclerView?.getChildViewHolder(view) as? LongGameRoomHolder)?.addMessages()
            }
        }
    }
}
