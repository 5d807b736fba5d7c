/*
 * Shows the user's loyalty history as a paged list. On each resume it loads the current loyalty
 * status, builds the list with a header made from that status, and requests the first page of
 * history from time 0. When the recycler asks for more, it requests further pages using the
 * timestamp of the oldest ledger item loaded so far. Every callback shares two flags that gate
 * requests: currentlyFetching blocks overlapping requests, and finishedFetching stops paging once
 * a page comes back empty, until the next resume clears it.
 */
package com.brinetia.brinetia.loyaltystatus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.emoji.text.EmojiCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.gamedetails.loyaltyunits.LoyaltyUnitsManager
import com.brinetia.brinetia.ledger.GemsLedgerAmountItem
import com.brinetia.brinetia.pagination.PaginatedRecycler
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.LoaderView

/**
 * A [Fragment] that houses a paginated list of the user's Loyalty History
 */
class LoyaltyStatusHistoryFragment : Fragment() {

    /**
     * Looked up again on every initRecycler call rather than in onCreateView.
     */
    private var recyclerView: PaginatedRecycler? = null
    private var loaderView: LoaderView? = null

    /**
     * True from the start of a history request until its success or error callback runs. Both the
     * first-load block and the paging callback read it, so only one request is in flight at a
     * time.
     */
    private var currentlyFetching = false
    /**
     * Set when a returned page is empty, meaning no older items remain. onResume resets it so a
     * returning user gets a fresh first load.
     */
    private var finishedFetching = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_loyalty_status_history, container, false) as ViewGroup
    }

    /**
     * Does nothing if the fragment has no context or no view. If the status request fails, the
     * list is still built, with a header made from LoyaltyStatus(null). If the request succeeds
     * but returns a null status, nothing is built.
     */
    private fun fetchLoyaltyStatus(){
        val context = context ?: return
        val view = view ?: return
        LoyaltyStatusManager.getLoyaltyStatus(context, {
            if (it != null)
                initRecycler(view, it)
        },{ _, _, _ ->
            initRecycler(view, LoyaltyStatus(null))
        })
    }

    private fun initRecycler(view: View, loyaltyStatus: LoyaltyStatus) {
        val context = view.context
        recyclerView = view.findViewById(R.id.content_view) as PaginatedRecycler?
        // Keep the current list while its request is still loading into it.
        if (currentlyFetching && recyclerView?.adapter != null) return
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val adapter = LoyaltyStatusHistoryAdapter(context)
        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = layoutManager
        // Called by the recycler when it needs more rows. The call is ignored while a request is
        // pending or after the end of the history was reached.
        recyclerView?.setGetMoreItems {
            if (!currentlyFetching && !finishedFetching){
                currentlyFetching = true
                val successCallback: (List<GemsLedgerAmountItem>, List<LoyaltyHistoryStatusItem>) -> Unit = { more, loyaltyStatusItems ->
                    val eventBundle = Bundle()
                    eventBundle.putInt("NUM_LOYALTY_GEMS", more.size)
                    Analytics.logEvent("LOYALTY_HISTORY_FETCH_SUCCESS", eventBundle)
                    adapter.removeLoader()
                    adapter.addLoyaltyHistoryItems(more, loyaltyStatusItems)
                    currentlyFetching = false
                    if (more.isEmpty()){
                        finishedFetching = true
                    }
                }
                val errorCallback: (String?, String?, Int) -> Unit = { domain, message, code ->
                    BrinetiaErrorDialog.createBrinetiaErrorDialog(context, domain, message, code)
                    adapter.removeLoader()
                    currentlyFetching = false
                }
                // Pages backwards from the oldest ledger item's ts; with no items yet, the request
                // starts at 0, the same as the first load. The loader row is added after the
                // request is sent, and both callbacks remove it.
                LoyaltyUnitsManager.fetchGlobalLoyalty(context, adapter.getOldestGemsLedgerAmountItem()?.ts?:0, successCallback, errorCallback)
                adapter.addLoader(LoyaltyStatusHistoryLoaderItem())
            }
        }

        // Runs only when nothing is pending and the end was not reached. Because onResume clears
        // finishedFetching, each resume normally clears the adapter and reloads everything from
        // the header down.
        if (!currentlyFetching && !finishedFetching) {
            adapter.clearItems()
            adapter.addHeaderItem(LoyaltyHistoryHeaderItem(context, loyaltyStatus))

            loaderView = view.findViewById(R.id.loader) as LoaderView?
            loaderView?.show()
            val successCallback: (List<GemsLedgerAmountItem>, List<LoyaltyHistoryStatusItem>) -> Unit = { more, loyaltyStatusItems ->
                val eventBundle = Bundle()
                eventBundle.putInt("NUM_LOYALTY_GEMS", more.size)
                Analytics.logEvent("LOYALTY_HISTORY_FIRST_FETCH_SUCCESS", eventBundle)
                adapter.addLoyaltyHistoryItems(more, loyaltyStatusItems)
                loaderView?.cancel()
                currentlyFetching = false
                if (more.isEmpty()){
                    // An empty first page means the user has no history at all, so the empty
                    // message is shown. An empty later page only ends paging.
                    finishedFetching = true

                    //Show that no items ever happened if that's the case
                    val emptyText = view.findViewById<TextView>(R.id.empty_text)
                    emptyText.visibility = View.VISIBLE
                    emptyText.text = EmojiCompat.get().process(context.getString(R.string.empty_gems_ledger_message_emoji))
                }
            }
            // On failure the list keeps only its header, and clearing currentlyFetching lets a
            // later scroll or resume retry the request.
            val errorCallback: (String?, String?, Int) -> Unit = { domain, message, code ->
                BrinetiaErrorDialog.createBrinetiaErrorDialog(context, domain, message, code)
                loaderView?.cancel()
                currentlyFetching = false
            }
            LoyaltyUnitsManager.fetchGlobalLoyalty(context, 0, successCallback, errorCallback)
            currentlyFetching = true
        }
    }

    /**
     * Clearing finishedFetching before fetching lets initRecycler reset and reload the list,
     * unless a request is still pending.
     */
    override fun onResume() {
        super.onResume()
        finishedFetching = false
        fetchLoyaltyStatus()
    }
}
