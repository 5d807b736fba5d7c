/*
 * Binds a ledger panel: a line showing the local user's credit count with a tappable shop phrase,
 * a button that opens the full ledger screen, and a vertical list of unit transactions. onCreate
 * does all the view lookup, so it must run once the child views exist. It shows the cached first
 * page from UnitLedgerManager when that page has entries and otherwise fetches the ledger. The
 * fetch's result callbacks are kept in fields until onDestroy clears them.
 */
package com.brinetia.brinetia.ledger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.FeatureManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.LoaderView

class UnitLedgerView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), MainView {
    /**
     * One adapter serves the whole view, and loadLedger and showLedger both clear it before
     * adding, so a repeated call replaces the rows instead of appending to them.
     */
    private val ledgerAdapter = UnitLedgerAdapter(context, true)
    private var recyclerView: RecyclerView? = null
    private var textView: TextView? = null
    private var loaderView: LoaderView? = null
    private var background: TextView? = null
    /**
     * Kept as fields so onDestroy can drop them; loadLedger assigns both right before handing them
     * to UnitLedgerManager.fetchLedger.
     */
    private var onSuccess: ((transactions: List<UnitTransaction>) -> Unit)? = null
    private var onFailure: ((domain: String?, message: String?, code: Int) -> Unit)? = null
    /**
     * Set by the host and invoked when the explanation text is tapped; while it is null, a tap
     * only logs the analytics event.
     */
    var onShopClick: (() -> Unit)? = null

    override fun onCreate() {
        // Without a local user nothing is bound: no text, no button listener, no list and no
        // fetch.
        val user = UserManager.localUser() ?: return
        textView = findViewById(R.id.unit_text)
        setUpText(user)
        // OneTimeClickListener ignores later taps in this Activity class until
        // OneTimeClickListener.reset is called for it, so quick repeated taps open the ledger
        // screen only once.
        findViewById<View>(R.id.unit_ledger_button).setOnClickListener(OneTimeClickListener {
            // With the loyalty_gems feature on, the gem ledger activity opens with gems_page set
            // to false; otherwise the plain ledger activity opens.
            val intent = if (FeatureManager.checkEnabled("loyalty_gems")) {
                val newIntent = Intent(context, UnitGemLedgerActivity::class.java)
                newIntent.putExtra("gems_page", false)
                newIntent
            } else {
                Intent(context, UnitLedgerActivity::class.java)
            }
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
        })

        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView = findViewById(R.id.scroll_view)
        recyclerView?.adapter = ledgerAdapter
        recyclerView?.layoutManager = linearLayoutManager

        loaderView = findViewById(R.id.loader)
        background = findViewById(R.id.empty_text)
        // An empty cached list is treated as not yet loaded, so a user whose ledger is truly empty
        // triggers a new fetch every time this view is created.
        val firstTransactions = UnitLedgerManager.firstTransactions
        if (firstTransactions.isEmpty()) {
            loadLedger()
        } else {
            showLedger(firstTransactions)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the view's references to the fetch callbacks and to the host's shop handler.
        onSuccess = null
        onFailure = null
        onShopClick = null
    }

    private fun setUpText(localUser: User) {
        // Builds the explanation from R.string.ledger_explanation and the user's credit count,
        // then passes the ledger_shop phrase to be colored with the colorAccent theme attribute.
        val units = StringHelper.insertString(context.getString(R.string.ledger_explanation), localUser.credits.toString())
        val spannable = StringHelper.insertColoredStrings(
            context,
            units,
            listOf(context.getString(R.string.ledger_shop)),
            null,
            listOf(R.attr.colorAccent),
            listOf(false),
            null,
            '2'
        )

        // The listener covers the whole TextView, not only the shop phrase, and each tap logs
        // UNITS_DROP_DOWN_SHOP before calling onShopClick.
        textView?.setOnClickListener {
            Analytics.logEvent("UNITS_DROP_DOWN_SHOP")
            onShopClick?.invoke()
        }

        textView?.text = spannable
        // LinkMovementMethod lets clickable spans in the text receive touches.
        textView?.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun loadLedger() {
        // The loader stays visible until one of the two callbacks cancels it, and the adapter is
        // emptied first so old rows are not shown during the fetch.
        loaderView?.show()
        ledgerAdapter.clearItems()
        // Logs how many transactions arrived, fills the adapter and hides the loader; an empty
        // result swaps the list for the empty-state text.
        onSuccess = { transactions ->
            val bundle = Bundle()
            bundle.putInt("NUM_TRANSACTIONS", transactions.size)
            Analytics.logEvent("LEDGER_DROP_DOWN_SUCCESS", bundle)
            ledgerAdapter.addTransactions(transactions)
            loaderView?.cancel()
            if (transactions.isEmpty()) {
                background?.visibility = View.VISIBLE
                recyclerView?.visibility = View.INVISIBLE
                // The emoji variant of the empty message is set only on API 24 (N) and above;
                // older versions keep the background's existing text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    background?.text = context.getString(R.string.empty_ledger_message_emoji)
                }
            }
        }
        // On failure, an error dialog is built from the returned domain, message and code, the
        // loader is hidden, and the list stays empty.
        onFailure = { domain, message, code ->
            BrinetiaErrorDialog.createBrinetiaErrorDialog(context, domain, message, code)
            loaderView?.cancel()
        }
        UnitLedgerManager.fetchLedger(context, 0L, onSuccess, onFailure)
    }

    /**
     * Follows the same display path as the fetch success callback, minus the analytics and the
     * loader, for transactions that UnitLedgerManager already holds.
     */
    private fun showLedger(transactions: List<UnitTransaction>) {
        ledgerAdapter.clearItems()
        ledgerAdapter.addTransactions(transactions)
        if (transactions.isEmpty()) {
            background?.visibility = View.VISIBLE
            recyclerView?.visibility = View.INVISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                background?.text = context.getString(R.string.empty_ledger_message_emoji)
            }
        }
    }
}
