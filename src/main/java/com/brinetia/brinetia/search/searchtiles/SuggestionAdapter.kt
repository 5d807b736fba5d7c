/*
 * Lists search suggestions as plain text rows that are built in code rather than inflated.
 * updateData replaces the rows with a copy of the given list and redraws them all. Each bound row
 * calls search on the hosting SearchActivity with that row's exact text.
 */
package com.brinetia.brinetia.search.searchtiles

import android.util.TypedValue
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.extensions.getAttrColor
import com.brinetia.brinetia.search.SearchActivity
import com.brinetia.brinetia.utils.ScreenUtils
import com.brinetia.common.text.BrinetiaTextView

/**
 * The suggestions under a search box, one text row each. Tapping a row searches for its text.
 */
class SuggestionAdapter(private val activity: SearchActivity<*>) : RecyclerView.Adapter<SuggestionAdapter.SuggestionHolder>() {
    companion object {
        private const val PADDING_DP = 14
        private const val TEXT_SIZE_SP = 16f
    }

    private val suggestions = mutableListOf<String>()

    class SuggestionHolder(val textView: BrinetiaTextView) : RecyclerView.ViewHolder(textView)

    fun updateData(list: MutableList<String>) {
        // Clearing first means an empty list leaves no rows; copying lets the caller change its
        // list afterwards.
        suggestions.clear()
        suggestions.addAll(list)
        // No diff is computed, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionHolder {
        val textView = BrinetiaTextView(parent.context)
        // 14 dp is converted to pixels for the screen density and used on all four sides.
        val padding = ScreenUtils.getPixels(parent.context, PADDING_DP)
        textView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.setPadding(padding, padding, padding, padding)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP)
        textView.setTextColor(parent.context.getAttrColor(R.attr.colorPrimaryText))
        return SuggestionHolder(textView)
    }

    override fun onBindViewHolder(holder: SuggestionHolder, position: Int) {
        val suggestion = suggestions[position]
        holder.textView.text = suggestion
        // The lambda captures the string, not the position, so a tap searches the text that was
        // bound.
        holder.textView.setOnClickListener { activity.search(suggestion) }
    }

    override fun getItemCount(): Int = suggestions.size
}
