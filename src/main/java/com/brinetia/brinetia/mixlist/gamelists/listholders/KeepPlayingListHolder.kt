/*
 * Shows the "keep playing" row of installed games and fetches more of them page by page. Unlike
 * the other list holders, it builds its KeepPlayingAdapter on the first bind from that bind's
 * GameList and reuses it on later binds. Each bind installs a paginator. When the recycler view
 * asks for more items, the paginator adds a loader and requests the next page from GameManager
 * with the list's lastEvaluatedKey. It then appends the results and stores the new key. isFetching
 * keeps at most one request in flight.
 */
package com.brinetia.brinetia.mixlist.gamelists.listholders

import android.view.View

import com.brinetia.brinetia.R
import com.brinetia.brinetia.game.Game
import com.brinetia.brinetia.game.GameManager
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.mixlist.gamelists.GameList
import com.brinetia.brinetia.mixlist.gamelists.KeepPlayingAdapter
import com.brinetia.brinetia.mixlist.gamelists.ListHolder

class KeepPlayingListHolder(view: View) : ListHolder(view) {
    /**
     * Ensures the adapter is built only once; later binds reuse the adapter made from the first
     * GameList.
     */
    private var initialized = false
    /**
     * Set when a page request is sent and cleared in onFinal, so repeated scroll triggers do not
     * send duplicate requests.
     */
    private var isFetching = false
    private var adapter: KeepPlayingAdapter? = null

    override fun getAdapter(): KeepPlayingAdapter? {
        return adapter
    }

    init {
        view.findViewById<View>(R.id.made_for_text).visibility = View.GONE
        view.findViewById<View>(R.id.new_playlist_text).visibility = View.GONE
    }

    fun notifyKeepPlaying() {
        // Reads the adapter from the recycler view, not the field; if it is another type, as?
        // gives null and nothing is notified.
        val adapter = recyclerView.adapter as? KeepPlayingAdapter
        adapter?.notifyKeepPlaying()
    }

    fun setAdapter(adapter: KeepPlayingAdapter?) {
        this.adapter = adapter
    }

    // Fetches further installed games page by page when the list asks for more items
    private fun addKeepPlayingPaginator(gameList: GameList) {
        recyclerView.setGetMoreItems {
            if (isFetching) return@setGetMoreItems

            // A null key means there is no further page, so nothing is fetched.
            val lastEvalKey = gameList.lastEvaluatedKey ?: return@setGetMoreItems
            adapter?.apply {
                addLoader(KeepPlayingLoader())
                isFetching = true

                GameManager.getInstance().getMoreInstalls(itemView.context, lastEvalKey,
                    object : BrinetiaCallback(itemView.context) {
                        override fun onSuccess(gs: ArrayList<*>) {
                            super.onSuccess(gs)
                            // Takes the next key from GameManager so the following request resumes
                            // after this page.
                            gameList.lastEvaluatedKey = GameManager.getInstance().lastEvaluatedKey
                            addAll(gs.mapTo(ArrayList()) { it as Game })
                        }

                        // Clears the in-flight flag and removes the loader that was added before
                        // the request.
                        override fun onFinal() {
                            isFetching = false
                            removeLoader()
                        }
                    })
            }
        }
    }

    override fun onBind(item: GameList) {
        if (!initialized) {
            initialized = true
            val newAdapter = KeepPlayingAdapter(item)
            recyclerView.adapter = newAdapter
            setAdapter(newAdapter)
        }

        super.onBind(item)
        // Runs on every bind so the paginator's callback works on the GameList currently bound.
        addKeepPlayingPaginator(item)
    }
}
