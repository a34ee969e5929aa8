/*
 * Lists 10 textures as circular swatches in a RecyclerView and applies the picked one to a sample
 * drawable. Selection is tracked as in the sound list, through selectedIndex and a cached holder.
 * Every row but the first is locked unless the user is subscribed, debug is set or unlockAll is
 * passed.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class TextureAdapter(private val context: Context, val sampleDrawable: TexturedPathDrawable, var selectedIndex: Int, private val unlockAll: Boolean, val callback: SelectionCallback, debug: Boolean) : RecyclerView.Adapter<TextureAdapter.TextureViewHolder>(){
    private val subscribed = AdPurchaseStore.getInstance(context).isSubscribed || debug
    var selectedHolder: TextureViewHolder? = null

    override fun onBindViewHolder(holder: TextureViewHolder, position: Int) {
        // Position 0 loads the drawable named texture_1, position 9 texture_10; the bitmap is
        // decoded anew on every bind.
        val bitmap = BitmapFactory.decodeResource(holder.itemView.context.resources, holder.itemView.context.resources.getIdentifier("texture_${position+1}","drawable", holder.itemView.context.packageName))
        holder.image.setImageDrawable(CircleTextureDrawable(bitmap))
        holder.indicator.visibility = if(position == selectedIndex) View.VISIBLE else View.GONE
        if(position == selectedIndex) selectedHolder = holder
        val isLocked = !subscribed && position >= 1 && !unlockAll
        holder.lockView.visibility = if(isLocked) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            // Unlike the sound list, a locked tap only calls onReset and leaves the selection as
            // it was.
            if(isLocked){
                callback.onReset()
                return@setOnClickListener
            }
            // Re-tapping the current texture does nothing and fires no callback.
            if(selectedIndex == position) return@setOnClickListener
            sampleDrawable.setTexture(bitmap)
            selectedIndex = position
            holder.indicator.visibility = View.VISIBLE
            selectedHolder?.indicator?.visibility = View.GONE
            selectedHolder = holder
            callback.onIndexChanged(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextureViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_setting_color, parent,false)
        return TextureViewHolder(view)
    }

    override fun onViewRecycled(holder: TextureViewHolder) {
        if(holder == selectedHolder) selectedHolder=null
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int {
        return 10
    }

    class TextureViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val image: ImageView = itemView.findViewById(R.id.im)
        val indicator: View = itemView.findViewById(R.id.indicator)
        val lockView: View = itemView.findViewById(R.id.lock)
    }
}
