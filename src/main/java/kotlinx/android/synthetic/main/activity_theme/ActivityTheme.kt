/*
 * Extension properties give any Activity typed access to the theme screen's views. Each getter
 * runs findViewById on every read, so nothing is cached.
 */
package kotlinx.android.synthetic.main.activity_theme

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.ixtafen.colorbynumber.R

// Views of layout activity_theme, looked up by id.
val Activity.subscribe: View get() = findViewById(R.id.subscribe)
/**
 * This has the same name as the property in the activity_themes package, so a caller picks one by
 * its import.
 */
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.name: TextView get() = findViewById(R.id.name)
val Activity.date: TextView get() = findViewById(R.id.date)
val Activity.im: SimpleDraweeView get() = findViewById(R.id.im)
