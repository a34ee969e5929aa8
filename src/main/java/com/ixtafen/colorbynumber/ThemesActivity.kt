/*
 * Lists every theme from the database in a two-column grid, each cell showing the theme's
 * thumbnail and name. Tapping a cell opens ThemeActivity with that theme's id. The adapter fetches
 * the list once when it is constructed, and both the item count and each bind read from that same
 * list by position.
 */
package com.ixtafen.colorbynumber

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixtafen.colorbynumber.data.AppDatabase

import kotlinx.android.synthetic.main.activity_themes.*

class ThemesActivity : BaseActivity() {

    private class ThemesAdapter(context: Context): RecyclerView.Adapter<ThemesAdapter.ThemeViewHolder>() {

        class ThemeViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.im)
            val name: TextView = itemView.findViewById(R.id.name)
        }

        /**
         * Fetched once, at construction; getItemCount and onBindViewHolder both index into this
         * list.
         */
        val themes = AppDatabase.getInstance(context).themeDao().getThemes()

        override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
            val context = holder.itemView.context
            // The listener is set again on every bind because holders are recycled. The id is read
            // from the list when the click happens, and id!! requires that stored themes have an
            // id.
            holder.itemView.setOnClickListener {
                val id = themes[position].id!!
                ThemeActivity.launch(context, id)
            }
            themes[position].also {
                // The thumbnail path goes through toImageUri and is then loaded by
                // ImageView.setImageURI.
                holder.image.setImageURI(it.thumbUri.toImageUri())
                holder.name.text = it.name
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
            return ThemeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_themes_picture, parent, false))
        }

        override fun getItemCount(): Int {
            return themes.size
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_themes)

        // The column count is fixed at two, whatever the screen width.
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.adapter = ThemesAdapter(this)
        initToolbar(false, false)
    }
}
