/*
 * Shows a game's leaderboard fetched from the server, with a pull-to-refresh gesture that repeats
 * the same request. onViewCreated reads the Game from the arguments, wires the loader and swipe
 * container, shows the loader and starts the first fetch. fetchLeaderboard serves both that first
 * load and each refresh. Either outcome hides the loader and stops the refresh spinner before
 * drawing the list or an error dialog.
 */
package com.brinetia.brinetia.gamedetails.gameleaderboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.leaderboards.Leaderboard
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.LoaderView

/**
 * The game's leaderboard: the players with the most GXP in it. Pull to refresh reloads it.
 */
class GameLeaderboardFragment : Fragment() {

    /**
     * Both views are null until onViewCreated finds them, so every use goes through a safe call.
     */
    private var mSwipeContainer: SwipeRefreshLayout? = null
    private var mLoaderView: LoaderView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_game_leaderboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a Game in the arguments the method returns before wiring anything, so the screen
        // stays empty with no loader and no refresh gesture.
        val game = arguments?.getSerializable("com.brinetia.brinetia.GAME_DETAILS") as? Game ?: return
        mLoaderView = view.findViewById(R.id.loader)
        mSwipeContainer = view.findViewById(R.id.swipe_container)
        mSwipeContainer?.setColorSchemeColors(view.context.getAttrColor(R.attr.colorAccent))
        // The listener captures this view and game, so each pull repeats exactly the first
        // request.
        mSwipeContainer?.setOnRefreshListener { fetchLeaderboard(view, game) }
        mLoaderView?.show()
        fetchLeaderboard(view, game)
    }

    private fun fetchLeaderboard(view: View, game: Game) {
        CommunicationManager.getInstance().getLeaderboard(view.context, game.packageNumber, true,
            object : BrinetiaHttpResponseHandler() {
                override fun onSuccess(response: BrinetiaServerResponse) {
                    // Both indicators are cleared in either outcome: the first load shows the
                    // loader, a refresh shows the spinner.
                    mLoaderView?.cancel()
                    mSwipeContainer?.isRefreshing = false
                    // The fragment's context is GameDetails, so a tapped row walls guests with the
                    // in-game leaderboard reason.
                    val context = context ?: return
                    Leaderboard(context, response.data).setupLeaderboard(view.findViewById(R.id.leaderboard))
                }

                override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                    mLoaderView?.cancel()
                    mSwipeContainer?.isRefreshing = false
                    // The dialog needs a context, so a failure that arrives after the fragment has
                    // lost it is dropped once the indicators stop.
                    context?.let { BrinetiaErrorDialog.createBrinetiaErrorDialog(it, errorDomain, errorMessage, errCode) }
                }
            })
    }
}
