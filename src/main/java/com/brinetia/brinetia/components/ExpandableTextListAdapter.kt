/*
 * Backs an ExpandableListView with parallel lists. headers gives one group per entry, contents[i]
 * gives the child strings under header i, and numberedLists[i] gives an optional numbered list
 * that is repeated in every child row of group i. Group and child ids are their indices, and the
 * ids are reported as unstable. A row view is reused when convertView is passed and inflated
 * otherwise, so every field on it is set again on each call.
 */
package com.brinetia.brinetia.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.views.NumberedListTextView

/**
 * Adapter for [android.widget.ExpandableListView] for consisting strictly of strings.
 *
 * @param context context is used generically for all the views created in the adapter
 * @param headers list of header labels
 * @param contents list of lists of contents underneath each header
 * @param numberedLists lists of list of strings used by [NumberedListTextView] for [contents]
 */
class ExpandableTextListAdapter(
    val context: Context,
    val headers: List<CharSequence>,
    val contents: List<List<CharSequence>>,
    val numberedLists: List<List<CharSequence>?>
) : BaseExpandableListAdapter() {


    /**
     * headerIndex must be valid for contents and childIndex for contents[headerIndex]; otherwise
     * the list lookup throws IndexOutOfBoundsException.
     */
    override fun getChild(headerIndex: Int, childIndex: Int): CharSequence {
        return contents[headerIndex][childIndex]
    }

    /**
     * These ids are unique only within one group, for example child 0 of every group gets 0.
     */
    override fun getChildId(headerIndex: Int, childIndex: Int): Long {
        return childIndex.toLong()
    }

    override fun getChildView(
        headerIndex: Int,
        childIndex: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View? {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.expandable_text_list_child, null)
        }
        val contentView = view?.findViewById<TextView>(R.id.child_text)
        // An empty child string hides the text view, so a row can show only its numbered list.
        getChild(headerIndex, childIndex).let {
            if (it.isNotEmpty()) {
                contentView?.text = it
                contentView?.visibility = View.VISIBLE
            } else contentView?.visibility = View.GONE
        }

        val numberedListView = view?.findViewById<NumberedListTextView>(R.id.child_numbered_list)
        // A reused view may still hold the previous row's list entries, so they are removed before
        // new ones are set.
        numberedListView?.removeAllViews()

        // A null entry hides the numbered list. Otherwise the list for headerIndex goes into each
        // child row of that group: numberedLists = [null, [a, b]] shows a and b under every child
        // of group 1 only.
        if (numberedLists == null || numberedLists[headerIndex] == null)
            numberedListView?.visibility = View.GONE
        else {
            numberedLists[headerIndex]?.let {
                numberedListView?.setText(it)
            }
            numberedListView?.visibility = View.VISIBLE
        }
        return view
    }

    override fun getChildrenCount(headerIndex: Int): Int {
        return contents[headerIndex].size
    }

    override fun getGroup(headerIndex: Int): CharSequence {
        return headers[headerIndex]
    }

    override fun getGroupCount(): Int {
        return headers.size
    }

    /**
     * Groups are identified by position, so a group's id changes if headers is reordered.
     */
    override fun getGroupId(headerIndex: Int): Long {
        return headerIndex.toLong()
    }

    override fun getGroupView(
        headerIndex: Int,
        expanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View? {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context)
                .inflate(R.layout.expandable_text_list_group, null)
        }
        view?.findViewById<TextView>(R.id.group_title)?.text = getGroup(headerIndex)
        return view
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Child rows report that they are not selectable, so the list does not treat them as clickable
     * items.
     */
    override fun isChildSelectable(headerIndex: Int, childIndex: Int): Boolean {
        return false
    }
}
