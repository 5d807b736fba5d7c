/*
 * Base fragment for ledger lists that load in pages through a PaginatedRecycler. Subclasses supply
 * the adapter, the fetch, and how items and the loader row are added. initRecycler runs the first
 * fetch from timestamp 0 behind a full-screen loader. It then hands the recycler a closure that
 * fetches further pages from getOldestItemTimestamp. Two flags shared by both paths keep one
 * request in flight and stop paging once a page comes back empty. Each callback compares the
 * adapter it started with against the current one and drops results meant for an older view.
 */
package com.brinetia.brinetia.ledger

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.brinetia.common.pagination.PaginatedItem
import com.brinetia.brinetia.R
import com.brinetia.brinetia.pagination.PaginatedAdapter
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.LoaderView

abstract class LedgerFragment<T : PaginatedItem>: Fragment() {
    private var recyclerView: PaginatedRecycler? = null
    protected var adapter: PaginatedAdapter<T>? = null
    /**
     * True while a request is in flight. It blocks further page requests until that request's
     * callback runs.
     */
    private var currentlyFetching = false
    /**
     * Set after an empty page. From then on no fetches happen for this adapter.
     */
    private var finishedFetching = false

    /**
     * Passed as startTime for every page after the first.
     */
    abstract fun getOldestItemTimestamp(): Long

    /**
     * Shown in the empty holder when the first fetch returns nothing.
     */
    abstract fun getEmptyText(): CharSequence?

    abstract fun initAdapter(): PaginatedAdapter<T>?

    abstract fun fetchItems(startTime: Long, onSuccess: (List<T>) -> Unit, onFailure: (String?, String?, Int) -> Unit)

    abstract fun clearAdapter()

    abstract fun addItems(itemList: List<T>)

    /**
     * Called right after each page request starts. The page callback removes the loader row
     * through removeLoader.
     */
    abstract fun addLoader()

    abstract fun logAnalyticsOnPage(numItemsToAdd: Int)

    abstract fun logAnalyticsOnFirstFetch(numItemsToAdd: Int)

    protected fun currentAdapter(): PaginatedAdapter<T>? {
        return adapter
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater
            .inflate(R.layout.fragment_recycler_view, container, false) as ViewGroup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecycler(view)
    }

    private fun initRecycler(view: View) {
        val context = context ?: return
        recyclerView = view.findViewById<View>(R.id.recycler_view) as PaginatedRecycler?
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // If the subclass gives no adapter, setup stops before any fetch is wired.
        adapter = initAdapter() ?: return
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = linearLayoutManager
        // Reset on each view creation, so a recreated view starts from an empty list with fresh
        // flags.
        clearAdapter()
        currentlyFetching = false
        finishedFetching = false
        // Captured so callbacks from an earlier view's requests can see the adapter was replaced
        // and return without touching the list.
        val viewAdapter = adapter
        recyclerView?.setAllowFetchOnTouch(true)

        val getMoreItems = {
            val onSuccess = onSuccess@{ items: List<T> ->
                if (currentAdapter() !== viewAdapter) return@onSuccess
                logAnalyticsOnPage(items.size)
                val adapter = currentAdapter()
                adapter?.removeLoader()
                addItems(items)
                currentlyFetching = false
                // An empty page marks the end of the data. A failure does not, so the recycler's
                // next call to getMoreItems retries.
                if (items.isEmpty()) {
                    finishedFetching = true
                }
            }

            val onFailure = onFailure@{
                    errorDomain: String?, errorMessage: String?, errorCode: Int ->
                if (currentAdapter() !== viewAdapter) return@onFailure
                BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, errorCode)
                val adapter = currentAdapter()
                adapter?.removeLoader()
                currentlyFetching = false
            }

            if (!currentlyFetching && !finishedFetching) {
                currentlyFetching = true
                fetchItems(getOldestItemTimestamp(), onSuccess, onFailure)
                addLoader()
            }
        }

        // The recycler decides when to call this. The flag check inside makes repeated calls
        // harmless while a request is pending.
        recyclerView?.setGetMoreItems(getMoreItems)
        if (!currentlyFetching && !finishedFetching) {
            val loaderView = view.findViewById<View>(R.id.loader) as LoaderView?
            loaderView!!.show()

            val onSuccess = onSuccess@{ items: List<T> ->
                if (currentAdapter() !== viewAdapter) return@onSuccess
                logAnalyticsOnFirstFetch(items.size)
                addItems(items)
                loaderView.cancel()
                currentlyFetching = false

                if (items.isEmpty()) {
                    finishedFetching = true
                    // An empty first result hides the list and shows the holder with the
                    // subclass's text.
                    recyclerView?.visibility = View.INVISIBLE

                    val emptyHolder = view.findViewById<View>(R.id.empty_holder) as ConstraintLayout?
                    emptyHolder!!.visibility = View.VISIBLE

                    val emptyText = view.findViewById<View>(R.id.empty_text) as TextView?
                    emptyText!!.text = this@LedgerFragment.getEmptyText()
                }
            }

            val onFailure = onFailure@{
                    errorDomain: String?, errorMessage: String?, errorCode: Int ->
                if (currentAdapter() !== viewAdapter) return@onFailure
                BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, errorCode)
                loaderView.cancel()
                currentlyFetching = false
            }
            // The first page starts from 0L and uses the full-screen loader instead of the
            // adapter's loader row.
            fetchItems(0L, onSuccess, onFailure)
            currentlyFetching = true
        }
    }
}
