/*
 * A generic RecyclerView adapter that keeps its own mutable copy of the items. Subclasses supply
 * only a layout resource and a factory that turns an inflated view into a holder. Binding hands
 * each holder its item, and recycling tells the holder to let go of it.
 */
package com.brinetia.brinetia.views.recyclerviews

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.JvmOverloads

abstract class BrinetiaAdapter<I, H : SimpleViewHolder<in I>> @JvmOverloads constructor(items: List<I> = emptyList()) : RecyclerView.Adapter<H>() {
    private var items: MutableList<I> = items.toMutableList()

    protected abstract fun layoutId(): Int

    protected abstract fun holderFactory(): (View) -> H

    fun setAdapterItems(replaceItems: List<I>) {
        setItems(replaceItems.toMutableList())
    }

    /**
     * Returns a copy, so callers cannot change the adapter's list through it.
     */
    fun getAdapterItems(): List<I> { return this.items.toList() }

    /**
     * Out-of-range positions, negative ones included, are ignored.
     */
    fun removeAdapterItem(position: Int) { if(position < items.size && position >= 0) { this.items.removeAt(position) } }

    protected fun setItems(items: List<I>) {
        this.items = items.toMutableList()
        notifyDataSetChanged()
    }

    protected fun getItems(): List<I> {
        // Returns the backing list itself rather than a copy.
        return this.items
    }

    override fun onBindViewHolder(holder: H, position: Int) {
        holder.onBind(items[position])
    }

    override fun onViewRecycled(holder: H) {
        holder.onRecycle()
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): H {
        // Inflates without attaching to parent, because RecyclerView adds the item view itself.
        return this.holderFactory()(LayoutInflater.from(parent.context).inflate(this.layoutId(), parent, false))
    }

    open fun onPause() { /* Nothing usually */ }

    open fun onResume() { /* Nothing usually */ }

    fun clearAdapterItems() { items.clear() }
}
