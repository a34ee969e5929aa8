package kotlinx.android.synthetic.main.activity_themes

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.colorbynumber.R

// Views of layout activity_themes, looked up by id.
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
