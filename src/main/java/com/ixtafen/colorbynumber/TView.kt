package com.ixtafen.colorbynumber

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * The main screen's interactive-ad icon (R.id.tdIcon), which the shop tab clicks. Ads are a
 * stand-in here, so the icon shows its image and a click opens nothing.
 */
class TView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs)
