package com.ixtafen.nativead

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Wraps a list adapter to place native ads among its rows. Ads are a stand-in here: nothing
 * wraps an adapter, and the pagers only unwrap [wrapped] to release it.
 */
class NativeAdWrapperAdapter(val wrapped: RecyclerView.Adapter<*>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @Suppress("UNCHECKED_CAST")
    private val inner = wrapped as RecyclerView.Adapter<RecyclerView.ViewHolder>

    override fun getItemCount() = inner.itemCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = inner.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        inner.onBindViewHolder(holder, position)
}
