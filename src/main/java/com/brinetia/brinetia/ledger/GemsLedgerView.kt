/*
 * Shows the signed-in user's gem balance as tappable text and a list of gem transactions. onCreate
 * binds the views, writes the balance text and wires the button that opens the full ledger screen.
 * It then either shows transactions already held by LoyaltyUnitsManager or fetches them. The fetch
 * callbacks are kept in fields so onDestroy can drop them along with the shop callback. Every view
 * field starts null, so onCreate must run before setUpText, loadLedger or showLedger have views to
 * act on.
 */
package com.brinetia.brinetia.ledger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.emoji.text.EmojiCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.analytics.Analytics
import com.brinetia.brinetia.dialogs.DialogManager
import com.brinetia.brinetia.gamedetails.loyaltyunits.LoyaltyUnitsManager
import com.brinetia.brinetia.listeners.OneTimeClickListener
import com.brinetia.brinetia.loyaltystatus.LoyaltyHistoryStatusItem
import com.brinetia.brinetia.main.MainView
import com.brinetia.brinetia.stringutils.StringHelper
import com.brinetia.brinetia.user.User
import com.brinetia.brinetia.user.UserManager
import com.brinetia.brinetia.utils.BrinetiaErrorDialog
import com.brinetia.brinetia.views.LoaderView

class GemsLedgerView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet): ConstraintLayout(context, attributeSet), MainView {
    private var recyclerView: RecyclerView? = null
    private var loaderView: LoaderView? = null
    private var emptyText: TextView? = null
    /**
     * Created with the view, so loadLedger and showLedger can clear and fill it as soon as
     * onCreate has attached it to the recycler.
     */
    private val ledgerAdapter: GemsLedgerAdapter = GemsLedgerAdapter(context, true)
    private var textView: TextView? = null
    /**
     * Set by the owner. It is called when the balance text is tapped while the user has gems, and
     * cleared in onDestroy.
     */
    var onShopClick: (() -> Unit)? = null

    private var onSuccess: ((transactionList: List<GemsLedgerAmountItem>, loyaltyHistoryDetails: List<LoyaltyHistoryStatusItem>) -> Unit)? = null
    private var onFailure: ((errorDomain: String?, errorMessage: String?, errorCode: Int) -> Unit)? = null

    override fun onCreate() {
        // Without a local user nothing is bound, so the views stay empty and no ledger is loaded.
        val localUser = UserManager.localUser() ?: return //user is null

        textView = findViewById(R.id.gems_ledger_text)
        setUpText(localUser)

        findViewById<View>(R.id.gems_ledger_button).setOnClickListener(
            OneTimeClickListener {
                val intent = Intent(context, UnitGemLedgerActivity::class.java)
                // The extra asks UnitGemLedgerActivity for its gems page. The slide-in animation
                // applies only when the context is an Activity.
                intent.putExtra("gems_page", true)
                context.startActivity(intent)

                val activity = context as? Activity
                activity?.overridePendingTransition(R.anim.slide_from_bottom, R.anim.nothing)
            }
        )

        this.recyclerView = findViewById(R.id.gems_ledger_scroll_view)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        this.recyclerView?.adapter = ledgerAdapter
        this.recyclerView?.layoutManager = layoutManager
        this.loaderView = findViewById(R.id.loader)
        this.emptyText = findViewById(R.id.empty_text)

        // A non-empty list already held by LoyaltyUnitsManager is shown directly. An empty one
        // triggers a network fetch from the start.
        val ledger = LoyaltyUnitsManager.getFirstTransactions()

        if (ledger.isEmpty()) loadLedger()
        else showLedger(ledger)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the callbacks releases lambdas that capture this view and its context.
        onSuccess = null
        onFailure = null
        onShopClick = null
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun scrollToTop() {
        super.scrollToTop()
    }

    override fun setUseScrollState(independentScroll: Boolean) {
        super.setUseScrollState(independentScroll)
    }

    private fun setUpText(localUser: User) {
        // Zero gems switches both the sentence and the highlighted phrase. For example, 3 gems
        // picks the plural form for 3 and formats 3 into it.
        val needsFirstGems = localUser.gems == 0

        val explanation = if (needsFirstGems) context.getString(R.string.gems_ledger_explanation_no_gems)
            else context.resources.getQuantityString(R.plurals.gems_ledger_explanation, localUser.gems, localUser.gems)
        val coloredString = if (needsFirstGems) context.getString(R.string.gems_ledger_how_to_earn)
            else context.getString(R.string.ledger_shop) //i.e. go shop

        val spannableString = StringHelper.insertColoredStrings(
            context, explanation, listOf(coloredString), null, R.attr.colorAccent, false
        )

        textView?.setOnClickListener {
            Analytics.logEvent("GEMS_DROP_DOWN_SHOP")
            onShopClick?.invoke()
        }

        textView?.text = spannableString
        // LinkMovementMethod lets the colored span inside the text react to taps.
        textView?.movementMethod = LinkMovementMethod.getInstance()

        // With zero gems, a tap opens the explanation dialog through a one-time click listener.
        // Otherwise it logs the shop event and calls onShopClick.
        if (needsFirstGems) {
            val onClickListener = OneTimeClickListener {
                Analytics.logEvent("GEMS_LEDGER_DIALOG_OPEN", Bundle())
                DialogManager.createGemsExplanationDialog(context).show()
            }
            textView?.setOnClickListener(onClickListener)
        } else {
            textView?.setOnClickListener {
                Analytics.logEvent("GEMS_DROP_DOWN_SHOP")
                onShopClick?.invoke()
            }
        }
    }

    private fun loadLedger() {
        // The loader is shown and old rows are cleared before the request, so stale items never
        // mix with the fetched ones.
        loaderView?.show()
        ledgerAdapter.clearItems()

        // Only the transactions fill the list, and the loyalty history details are ignored. The
        // count is logged, so 5 items gives NUM_LOYALTY_GEMS 5.
        onSuccess = { transactionList, _ ->
            val bundle = Bundle()
            bundle.putInt("NUM_LOYALTY_GEMS", transactionList.size)
            Analytics.logEvent("GEMS_LEDGER_DROP_DOWN_SUCCESS", bundle)

            ledgerAdapter.addItems(transactionList)
            loaderView?.cancel()
            if (transactionList.isEmpty()) {
                // With no transactions the list is hidden and an emoji message is shown instead.
                // EmojiCompat must already be initialized, or get() throws.
                emptyText?.visibility = VISIBLE
                recyclerView?.visibility = INVISIBLE
                emptyText?.text = EmojiCompat.get()
                    .process(context.getString(R.string.empty_gems_ledger_message_emoji))
            }
        }

        // On failure an error dialog is shown and the loader stops, leaving the list empty.
        onFailure = {errorDomain, errorMessage, errorCode ->
            BrinetiaErrorDialog.createBrinetiaErrorDialog(context, errorDomain, errorMessage, errorCode)
            loaderView?.cancel()
        }

        // 0L is passed as the start point, the same value LedgerFragment uses for its first page.
        LoyaltyUnitsManager.fetchGlobalLoyalty(context, 0L, onSuccess, onFailure)
    }

    private fun showLedger(transactions: List<GemsLedgerAmountItem>) {
        ledgerAdapter.clearItems()
        ledgerAdapter.addItems(transactions)
        if (transactions.isEmpty()) {
            emptyText?.visibility = VISIBLE
            recyclerView?.visibility = INVISIBLE
            emptyText?.text = EmojiCompat.get()
                .process(context.getString(R.string.empty_gems_ledger_message_emoji))
        }
    }
}
