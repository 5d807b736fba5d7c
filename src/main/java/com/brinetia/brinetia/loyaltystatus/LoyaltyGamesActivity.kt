/*
 * Shows a full-screen list of loyalty games: on creation it wires the back button and the
 * recycler, then asks LoyaltyGamesManager for the installed loyalty games. On success the adapter
 * gets one header item built from those installs. After it comes one entry for each game in
 * GameManager's moreGames that is loyalty-flagged and not installed. On failure an error dialog
 * appears instead. The loader shows for the life of the request, and currentlyFetching marks it as
 * in flight.
 */
package com.brinetia.brinetia.loyaltystatus

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.LoaderView

class LoyaltyGamesActivity : BrinetiaActivity() {

    /**
     * lazy defers findViewById until first use in initRecycler, which runs after setContentView
     * has inflated the layout; an earlier lookup would find no view.
     */
    private val recyclerView by lazy { findViewById<PaginatedRecycler>(R.id.content_view) }
    private var currentlyFetching = false
    private val loaderView by lazy { findViewById<LoaderView>(R.id.loader) }
    private val loyaltyGamesAdapter = LoyaltyGamesAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarDark)
        setContentView(R.layout.activity_full_screen_recycler)
        findViewById<View>(R.id.full_screen_recycler_back).setOnClickListener {
            onBackPressed()
        }
        initRecycler()
    }

    private fun initRecycler() {
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = loyaltyGamesAdapter
        recyclerView.layoutManager = linearLayoutManager
        // Skips a second request while one is in flight, but only after the adapter and layout
        // manager are already attached above.
        if (currentlyFetching)
            return
        // Cleared first so a new result never appends to rows left from an earlier fetch.
        loyaltyGamesAdapter.clearItems()
        loaderView.show()
        LoyaltyGamesManager.fetchLoyaltyInstalls(this, { installedGames ->
            Analytics.logEvent("LOYALTY_GAMES_FETCH_SUCCESS")
            loyaltyGamesAdapter.addItems(listOf(LoyaltyGamesHeaderItem(installedGames)))
            val moreGames = GameManager.getInstance().moreGames
            val filteredList = moreGames.filter {
                val game = it as Game
                game.isLoyalty && !game.isInstall
            }
            loyaltyGamesAdapter.addItems(filteredList.map { LoyaltyGamesEntryItem(it as Game) })
            loaderView.cancel()
            currentlyFetching = false
        }, { errorDomain, errorMessage, errorCode ->
            BrinetiaErrorDialog.createBrinetiaErrorDialog(this, errorDomain, errorMessage, errorCode)
            loaderView.cancel()
            currentlyFetching = false
        })
        currentlyFetching = true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing ,R.anim.slide_to_bottom)
    }
}
