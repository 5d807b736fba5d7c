/*
 * Shows the benefits for a loyalty status level, optionally preceded by a header row. Each time
 * the fragment resumes, it asks LoyaltyStatusManager for the status. When the callback arrives, it
 * rebuilds the RecyclerView with a new adapter and layout manager. A failed lookup still fills the
 * list, using an empty LoyaltyStatus(null).
 */
package com.brinetia.brinetia.loyaltystatus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.brinetia.brinetia.R
import com.brinetia.brinetia.pagination.PaginatedRecycler

/**
 * An empty statusLevel selects the benefits of the current status. Any other value is passed to
 * getBenefits as the level.
 */
class LoyaltyStatusBenefitsFragment(private val addHeader: Boolean = true, private val statusLevel: String = "") :
        Fragment() {
    private var recyclerView: PaginatedRecycler? = null
    private var benefitsAdapter: LoyaltyStatusBenefitsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_loyalty_status_benefits, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Without a context or a view, nothing is fetched.
        val ctx = context  ?: return
        val v = view ?: return

        LoyaltyStatusManager.getLoyaltyStatus(ctx, {
                status ->
            if (status != null) {
                initRecycler(v, status)
            }
        }, {
                _, _, _ -> initRecycler(v, LoyaltyStatus(null))
        })
    }

    private fun initRecycler(view: View, status: LoyaltyStatus) {
        val context = view.context
        recyclerView = view.findViewById(R.id.content_view)
        val layoutManager = LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false)

        benefitsAdapter = LoyaltyStatusBenefitsAdapter(context).also {
            recyclerView?.adapter = it
        }

        recyclerView?.layoutManager = layoutManager

        benefitsAdapter?.clearItems()

        // The header is added before the benefits, so it takes position 0.
        if (addHeader) {
            benefitsAdapter?.addItems(listOf(
                    LoyaltyHeaderItem(context, status)))
        }

        val currentStatusBenefits = if (statusLevel.isEmpty()) {
            status.getBenefitsForCurrentStatus()
        } else {
            status.getBenefits(statusLevel)
        }

        val items = currentStatusBenefits.map {
            LoyaltyBenefitListItem(context, it)
        }

        benefitsAdapter?.addItems(items)
    }
}
