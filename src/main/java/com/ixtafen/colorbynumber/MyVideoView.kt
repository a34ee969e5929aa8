package com.ixtafen.colorbynumber

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

/**
 * VideoView of the palette dialog: starts by itself once prepared unless auto start is turned off,
 * in which case the caller starts it with startPlayback.
 */
class MyVideoView(context: Context, attrs: AttributeSet?) : VideoView(context, attrs) {
    private var autoStart = true

    init {
        setOnPreparedListener {
            if (autoStart) start()
        }
    }

    fun setAutoStart(autoStart: Boolean) {
        this.autoStart = autoStart
    }

    fun startPlayback() {
        start()
    }
}
