package com.ixtafen.colorbynumber

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Makes the home banners loop: it reports Int.MAX_VALUE rows and maps each position onto the
 * wrapped adapter's rows by position % their count. Any change in the wrapped adapter refreshes
 * the whole loop.
 */
class LoopingAdapter<VH : RecyclerView.ViewHolder>(private val wrapped: RecyclerView.Adapter<VH>) :
    RecyclerView.Adapter<VH>() {

    init {
        wrapped.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = notifyDataSetChanged()
        })
    }

    private fun wrappedPosition(position: Int) = position % wrapped.itemCount

    override fun getItemCount() = if (wrapped.itemCount == 0) 0 else Int.MAX_VALUE

    override fun getItemViewType(position: Int) = wrapped.getItemViewType(wrappedPosition(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        wrapped.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: VH, position: Int) =
        wrapped.onBindViewHolder(holder, wrappedPosition(position))

    override fun onViewRecycled(holder: VH) = wrapped.onViewRecycled(holder)
}
