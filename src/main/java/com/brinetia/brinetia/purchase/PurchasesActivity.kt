/*
 * Shows the user's purchases in a vertical list, filled either from what PurchaseManager already
 * holds or after a fresh fetch. onCreate finds the views and attaches the adapter, then picks one
 * of those two paths. Pull-to-refresh runs the same fetch path again. Both paths show the empty
 * image and text only when no purchases come back. The nullable view fields are assigned in
 * onCreate and are used by every later step.
 */
package com.brinetia.brinetia.purchase

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brinetia.brinetia.BrinetiaActivity
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.io.BrinetiaCallback
import com.brinetia.brinetia.views.LoaderView

class PurchasesActivity : BrinetiaActivity() {
    /**
     * Built with the activity so onCreate can attach it and each refresh can reuse it through
     * setItems.
     */
    private var purchaseAdapter = PurchaseAdapter()
    private var recycler: RecyclerView? = null
    private var loaderView: LoaderView? = null
    private var swipeContainer: SwipeRefreshLayout? = null

    private var emptyView: View? = null
    private var emptyText: TextView? = null

    companion object {
        const val EXTRA_MESSAGE = "com.brinetia.brinetia.PURCHASE_DETAILS"
    }

    private fun initRefreshController() {
        swipeContainer = findViewById(R.id.swipe_container)
        swipeContainer?.apply {
            setOnRefreshListener { fetchPurchases() }
            // The spinner color comes from the theme's colorAccent attribute, so it follows the
            // active theme.
            setColorSchemeColors(getAttrColor(this@PurchasesActivity, R.attr.colorAccent))
        }
    }

    private fun setupActionBar() {
        findViewById<View>(R.id.back_button).setOnClickListener { finish() }
        findViewById<TextView>(R.id.action_title).setText(R.string.title_activity_purchases)
    }

    /**
     * Shows the stored list without a network call. The empty image and text are visible together
     * only when the list is empty.
     */
    private fun showLocalPurchases() {
        val temp = PurchaseManager.getPurchases()

        if (temp.isEmpty())
            emptyView?.visibility = View.VISIBLE
        else
            emptyView?.visibility = View.GONE

        if (temp.isNotEmpty())
            emptyText?.visibility = View.GONE
        else
            emptyText?.visibility = View.VISIBLE


        purchaseAdapter.setItems(temp)
    }

    fun fetchPurchases(){
        // Clears old rows and hides the empty views while the request is running, so neither stale
        // data nor an empty message shows.
        purchaseAdapter.setItems(listOf())

        emptyView?.visibility = View.GONE
        emptyText?.visibility = View.GONE

        PurchaseManager.fetchPurchases(this, object : BrinetiaCallback(this) {
            override fun onSuccess(purch: java.util.ArrayList<*>?) {
                // Reloads from PurchaseManager.getPurchases() and does not use the purch argument.
                purchaseAdapter.setItems(PurchaseManager.getPurchases())

                if (purchaseAdapter.itemCount == 0) {
                    emptyView?.visibility = View.VISIBLE
                    emptyText?.visibility = View.VISIBLE
                }

                // Hands the result on to BrinetiaCallback's own handling after the list has been
                // updated.
                super.onSuccess(purch)
            }

            // Stops both progress indicators: the full-screen loader shown by onCreate and the
            // pull-to-refresh spinner.
            override fun onFinal() {
                loaderView?.cancel()
                swipeContainer?.isRefreshing = false
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchases)

        recycler = findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = purchaseAdapter
        }

        emptyView = findViewById(R.id.empty_purchases_image)
        emptyText = findViewById(R.id.empty_purchases_text)

        loaderView = findViewById(R.id.loader)

        // The loader is shown only on the fetch path, and onFinal hides it again.
        if (PurchaseManager.shouldFetch()) {
            loaderView?.show()
            fetchPurchases()
        } else
            showLocalPurchases()
        setupActionBar()
        initRefreshController()
    }
}
