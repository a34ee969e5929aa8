/*
 * Shows one tint swatch per entry of the tintColors string array and tracks which one is chosen.
 * Clicking an unlocked swatch recolors the shared sample drawable, moves the indicator from the
 * held holder to the clicked one, and reports the index. Clicking a locked swatch calls onReset
 * instead.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class ColorPickerAdapter(private val context: Context,
         val sampleDrawable: TexturedPathDrawable,
         var selectedIndex: Int,
         private val showLocks: Boolean,
         val callback: SelectionCallback) : RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder>() {
    /**
     * Holder now showing the indicator; null if that row was recycled.
     */
    var selectedHolder: ColorViewHolder? = null
    /**
     * Read once at construction, so a later subscription change needs a new adapter.
     */
    private var isPremium: Boolean = VipManager.getStore(context).isSubscribed
    val tintColors = context.resources.getStringArray(R.array.tintColors).let { stringArray ->
        IntArray(stringArray.size) { Color.parseColor(stringArray[it]) }
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        holder.image.setColorFilter(tintColors[position])
        holder.indicator.visibility = if (position == selectedIndex) VISIBLE else GONE
        if (position == selectedIndex) selectedHolder = holder
        // Example: not premium and showLocks false, positions 0 and 1 are free and 2 onward are
        // locked; premium or showLocks true unlocks every swatch.
        val locked = !isPremium && position >= 2 && !showLocks
        holder.lock.visibility = if (locked) VISIBLE else GONE
        holder.itemView.setOnClickListener {
            if (locked) {
                callback.onReset()
            } else if (selectedIndex != position) {
                sampleDrawable.setTextureColor(tintColors[position])
                selectedIndex = position
                holder.indicator.visibility = VISIBLE
                // Hides the old indicator without a rebind; clicking the already selected swatch
                // does nothing.
                selectedHolder?.indicator?.visibility = GONE
                selectedHolder = holder
                callback.onIndexChanged(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_setting_color, parent, false)
        return ColorViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return tintColors.size
    }

    override fun onViewRecycled(holder: ColorViewHolder) {
        // Forgetting a recycled holder stops a later selection change from hiding the indicator of
        // whatever row it shows next.
        if (holder == selectedHolder) {
            selectedHolder = null
        }

        super.onViewRecycled(holder)
    }

    class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image = itemView.findViewById<ImageView>(R.id.im)
        var indicator = itemView.findViewById<View>(R.id.indicator)
        var lock = itemView.findViewById<View>(R.id.lock)
    }
}
