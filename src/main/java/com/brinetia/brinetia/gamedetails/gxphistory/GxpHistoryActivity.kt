/*
 * Shows a game's GXP history as a list in a PaginatedRecycler. onCreate reads the Game extra and,
 * only when one is present, initRecycler fills the adapter, always starting with a header item. A
 * game that is not installed gets an empty item and no request; otherwise a loader row stays until
 * getGxpHistory answers. On success the loader is replaced by one amount item per entry, or by an
 * empty item if there are none; on failure an error dialog is shown and the list keeps only the
 * header.
 */
package com.brinetia.brinetia.gamedetails.gxphistory

import android.os.Bundle
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import com.brinetia.common.stringutils.JSONParser
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.io.CommunicationManager
import com.brinetia.brinetia.io.BrinetiaHttpResponseHandler
import com.brinetia.brinetia.io.BrinetiaServerResponse
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils

class GxpHistoryActivity : BrinetiaActivity(), LifecycleOwner {

    companion object {
        const val GAME_EXTRA = "game_extra"
    }

    private var recyclerView: PaginatedRecycler? = null
    /**
     * Created with the activity, once per instance; initRecycler clears it before refilling.
     */
    private val gxpHistoryAdapter = GxpHistoryRecyclerAdapter(this)

    private fun initRecycler(game: Game) {
        recyclerView = findViewById(R.id.content_view)

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView?.apply {
            adapter = gxpHistoryAdapter
            this.layoutManager = layoutManager
        }

        // Clearing first keeps a repeated setup from adding a second header or stale rows.
        gxpHistoryAdapter.clearItems()

        gxpHistoryAdapter.addGxpHistoryItem(GxpHistoryHeaderItem(game))

        // Games that are not installed have no history to fetch.
        if (!game.isInstall) {
            Analytics.logEvent("GXP_HISTORY_LAUNCHED_NO_INSTALL", game.gameBundle)
            gxpHistoryAdapter.addGxpHistoryItem(GxpHistoryEmptyItem())
            return
        }

        gxpHistoryAdapter.addLoader(GxpHistoryLoader())

        // The callbacks below change the adapter directly when the server answers.
        CommunicationManager.getInstance().getGxpHistory(
            this, game.packageNumber,
            object : BrinetiaHttpResponseHandler() {
            override fun onSuccess(response: BrinetiaServerResponse?) {
                super.onSuccess(response)
                val gxpHistoryList = ArrayList<GxpHistoryAmountItem>()

                // Each element of the "gxpHistory" array becomes one GxpHistoryAmountItem, in
                // array order.
                val gxpHistory = JSONParser.parseJSONArray(response?.data, "gxpHistory")
                for (i in 0 until gxpHistory.length()) {
                    gxpHistoryList.add(GxpHistoryAmountItem(JSONParser.parseJSONObject(gxpHistory, i)))
                }

                // The loader is removed before rows are added, so the list reads header, then
                // entries.
                gxpHistoryAdapter.removeLoader()

                gxpHistoryAdapter.addGxpHistoryItems(gxpHistoryList)
                val bundle = Bundle()
                bundle.putInt("NUM_GXP_HISTORY_ITEMS", gxpHistoryList.size)
                Analytics.logEvent("GXP_HISTORY_FETCH_SUCCESS", bundle)

                // With zero entries, the list ends as header plus empty item, and the logged count
                // is 0.
                if (gxpHistoryList.isEmpty()) {
                    gxpHistoryAdapter.addGxpHistoryItem(GxpHistoryEmptyItem())
                }
            }

            override fun onFailure(errorDomain: String, errorMessage: String, errCode: Int) {
                super.onFailure(errorDomain, errorMessage, errCode)
                BrinetiaErrorDialog.createBrinetiaErrorDialog(
                    this@GxpHistoryActivity,
                    errorDomain,
                    errorMessage,
                    errCode
                )
                // After a failure, no empty item is added, so only the header remains.
                gxpHistoryAdapter.removeLoader()
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Set after super.onBackPressed so the slide-to-bottom animation applies to this finish.
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarDark)
        setContentView(R.layout.activity_gxp_history)

        // The header button goes through onBackPressed, so it gets the same exit animation.
        findViewById<View>(R.id.left_button).setOnClickListener {
            onBackPressed()
        }

        // Only set up the list when a game was passed in.
        val game = intent.getSerializableExtra(GAME_EXTRA) as? Game
        game?.let { initRecycler(it) }
    }
}
