/*
 * Full-screen list of loyalty installs. On create it sets the layout and the close button, then
 * fills a LoyaltyGamesAdapter with one small header followed by one entry per install cached in
 * LoyaltyGamesManager.
 */
package com.brinetia.brinetia.loyaltystatus

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.LoaderView

class LoyaltyInstallsActivity : BrinetiaActivity() {
    private var recyclerView: PaginatedRecycler? = null
    private val loyaltyGamesAdapter = LoyaltyGamesAdapter(this)
    private var loaderView: LoaderView? = null

    private fun initRecycler() {
        recyclerView = findViewById(R.id.content_view)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView?.adapter = loyaltyGamesAdapter
        recyclerView?.layoutManager = layoutManager
        // Clearing first keeps the header from appearing twice if the list is built again.
        loyaltyGamesAdapter.clearItems()

        loaderView = findViewById(R.id.loader)
        // The items come from an in-memory list, so the loader is shown and cancelled within this
        // same call.
        loaderView?.show()

        loyaltyGamesAdapter.addItems(listOf(LoyaltyGamesSmallHeaderItem()))
        // A null install list leaves only the header.
        loyaltyGamesAdapter.addItems((LoyaltyGamesManager.loyaltyInstalls ?: listOf()).map{ LoyaltyGamesEntryItem(it)})

        loaderView?.cancel()

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This runs after the default back handling, so both the back key and the close button
        // slide the screen down instead of using the default exit animation.
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.setStatusBarColor(this, R.attr.colorStatusBarDark)

        setContentView(R.layout.activity_full_screen_recycler)
        findViewById<View>(R.id.close_button).setOnClickListener{
            onBackPressed()
        }

        initRecycler()
    }
}
