/*
 * Shows the join requests of the room named by the "room_id_arg" extra, read from
 * UltraRoomManager. A JoinRequestManager built from the room's pid and id loads the requests and
 * confirms them, and a JoinRequestAdapter shows them. The first page is loaded with clear set.
 * Later pages load as the recycler asks for more, with a temporary loader row. The screen closes
 * whenever no request is left.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomrequests

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.gamedetails.gamerooms.UltraRoomManager
import com.brinetia.brinetia.gamedetails.gamerooms.userroommodels.RequesterRoomUser
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.brinetia.views.pressableviews.PressableButton
import org.json.JSONObject

/**
 * The creator of a private room confirms or declines the requests to join it, one by one or all
 * at once. The screen closes when no request is left.
 */
class JoinRequestActivity : BrinetiaActivity() {

    private var mAdapter: JoinRequestAdapter? = null

    /**
     * Slides the screen down as it closes; every closing path here goes through this method.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.nothing, R.anim.slide_to_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.setDarkStatusBar(this)
        setContentView(R.layout.activity_join_request)

        // A missing extra gives an empty id, for which getGameRoom returns null, so the screen
        // finishes at once.
        val roomId = intent?.getStringExtra("room_id_arg") ?: ""
        val room = UltraRoomManager.getGameRoom(roomId)
        if (room == null) {
            finish()
            return
        }
        val manager = JoinRequestManager(room.pid, room.roomId)
        // The adapter calls this lambda when its last request row is removed, closing the screen.
        val adapter = JoinRequestAdapter(manager) { onBackPressed() }
        mAdapter = adapter

        val recycler = findViewById<PaginatedRecycler>(R.id.requests_recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        recycler.getMoreItems = {
            val fetching = manager.fetchItems(this, false, {
                adapter.removeLoader()
                adapter.refresh()
            }, { errDomain, errMessage, errCode ->
                adapter.removeLoader()
                BrinetiaErrorDialog.createBrinetiaErrorDialog(this, errDomain, errMessage, errCode)
            })
            if (fetching) {
                // A RequesterRoomUser built from an empty JSONObject stands in as the row, so
                // refresh keeps it and the adapter gives it the loader layout.
                adapter.addLoader(object : RequesterRoomUser(JSONObject()) {
                    override fun isLoader() = true
                })
            }
        }

        manager.fetchItems(this, true, {
            adapter.refresh()
            // A first page with no requests leaves nothing to review, so the screen closes.
            if (adapter.itemCount == 0) onBackPressed()
        }, { errDomain, errMessage, errCode ->
            BrinetiaErrorDialog.createBrinetiaErrorDialog(this, errDomain, errMessage, errCode)
        })

        val confirmAll = findViewById<PressableButton>(R.id.confirm_all_button)
        confirmAll.setOnClickListener {
            Analytics.logEvent("GAME_ROOM_CONFIRM_ALL", room.bundle, this)
            confirmAll.addLoad()
            manager.confirmAllRequests(this, {
                confirmAll.removeLoad(false)
                adapter.refresh()
                // After every request is confirmed nothing is left to show, so the screen closes.
                onBackPressed()
            }, { errDomain, errMessage, errCode ->
                confirmAll.removeLoad(true)
                BrinetiaErrorDialog.createBrinetiaErrorDialog(this, errDomain, errMessage, errCode)
            })
        }

        findViewById<View>(R.id.back_button).setOnClickListener { onBackPressed() }
    }
}
