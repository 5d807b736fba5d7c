/*
 * Lists the join requests a JoinRequestManager holds, with loader rows for paging. refresh
 * rebuilds the list from the manager. notifyRequestProcessed drops a single row after a request is
 * handled and runs onEmpty once only loader rows remain.
 */
package com.brinetia.brinetia.gamedetails.gamerooms.gameroomrequests

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brinetia.brinetia.R
import com.brinetia.brinetia.gamedetails.gamerooms.userroommodels.RequesterRoomUser
import com.brinetia.brinetia.pagination.LoaderHolder
import com.brinetia.brinetia.pagination.PaginatedAdapter

/**
 * The requests to join a room, as [requestManager] holds them. [onEmpty] runs when the last one
 * was confirmed or declined.
 */
class JoinRequestAdapter(
    val requestManager: JoinRequestManager,
    private val onEmpty: () -> Unit
) : PaginatedAdapter<RequesterRoomUser>(R.attr.colorBackground) {

    companion object {
        private const val REQUEST_TYPE = 0
        private const val LOADER_TYPE = 1
    }

    /** Shows the manager's requests again, keeping a loader row if one is shown. */
    fun refresh() {
        // Loaders go after the requests: from [A, B, loader], with the manager now holding A, B
        // and C, the list becomes [A, B, C, loader].
        val loaders = mItems.filter { it.isLoader() }
        mItems.clear()
        mItems.addAll(requestManager.getRequests())
        mItems.addAll(loaders)
        notifyDataSetChanged()
    }

    fun notifyRequestProcessed(uid: String) {
        val index = mItems.indexOfFirst { !it.isLoader() && it.uid == uid }
        if (index >= 0) {
            mItems.removeAt(index)
            notifyItemRemoved(index)
        }
        // Runs even when no row matched the uid, so an already empty list also triggers onEmpty.
        if (mItems.none { !it.isLoader() }) onEmpty()
    }

    /**
     * A position outside the list counts as a request row.
     */
    override fun getItemViewType(position: Int): Int =
        if (mItems.getOrNull(position)?.isLoader() == true) LOADER_TYPE else REQUEST_TYPE

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == LOADER_TYPE) onCreateLoader(viewGroup)
        else JoinRequestHolder(
            LayoutInflater.from(viewGroup.context).inflate(R.layout.item_join_request, viewGroup, false),
            this
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A position with no item binds nothing.
        val item = mItems.getOrNull(position) ?: return
        when (holder) {
            is LoaderHolder -> holder.onBind()
            is JoinRequestHolder -> holder.onBind(item)
        }
    }
}
