/*
 * Lists 11 sound icons, index 0 being no music, in a RecyclerView. It tracks the selection through
 * selectedIndex and selectedHolder, so a click can clear the old row directly without rebinding.
 * Subscription is read once at construction; without it, or debug, rows from index 3 on show a
 * lock.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class SoundAdapter(private val context: Context, var selectedIndex: Int, val callback: SelectionCallback, debug: Boolean) : RecyclerView.Adapter<SoundAdapter.SoundViewHolder>(){
    private val soundIcons = arrayOf(R.drawable.sound_ic_nomusic, R.drawable.sound_ic_1, R.drawable.sound_ic_2,
            R.drawable.sound_ic_3, R.drawable.sound_ic_4, R.drawable.sound_ic_5, R.drawable.sound_ic_6,
            R.drawable.sound_ic_7, R.drawable.sound_ic_8, R.drawable.sound_ic_9, R.drawable.sound_ic_10)
    private val isSubscribed = AdPurchaseStore.getInstance(context).isSubscribed || debug
    var selectedHolder: SoundViewHolder? = null

    override fun onBindViewHolder(holder: SoundViewHolder, position: Int) {
        holder.image.setImageResource(soundIcons[position])
        holder.itemView.isSelected = position == selectedIndex
        // The action view appears only on the selected row, never on row 0.
        holder.actionView.visibility = if(position == selectedIndex&&position!=0) View.VISIBLE else View.GONE
        holder.actionView.isSelected = false
        // Kept so a later click can deselect this row in place.
        if(position == selectedIndex) selectedHolder = holder
        val isLocked = !isSubscribed && position >= 3
        holder.lockView.visibility = if(isLocked)View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            // Clicking the selected row again flips the action view's selected state on each
            // click.
            if(position == selectedIndex){
                holder.itemView.isSelected = true
                holder.actionView.visibility = if(position!=0) View.VISIBLE else View.GONE
                holder.actionView.isSelected = !holder.actionView.isSelected
            }else{
                holder.itemView.isSelected = true
                holder.actionView.visibility = if(position!=0) View.VISIBLE else View.GONE
                holder.actionView.isSelected = false

                selectedHolder?.run {
                    itemView.isSelected = false
                    actionView.visibility = View.GONE
                    actionView.isSelected = false
                }
                selectedHolder = holder
                selectedIndex = position
            }
            // A locked row still becomes selected; the callback hears onReset before
            // onIndexChanged.
            if(isLocked) callback.onReset()
            callback.onIndexChanged(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SoundViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_play_sound, parent,false)
        return SoundViewHolder(view)
    }

    override fun onViewRecycled(holder: SoundViewHolder) {
        // Dropped so a recycled view, now showing another position, is not cleared as the old
        // selection.
        if(holder == selectedHolder) selectedHolder = null
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int {
        return soundIcons.size
    }

    class SoundViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val image: ImageView = itemView.findViewById(R.id.im)
        val actionView: View = itemView.findViewById(R.id.action)
        val lockView: View = itemView.findViewById(R.id.lock)
    }
}
