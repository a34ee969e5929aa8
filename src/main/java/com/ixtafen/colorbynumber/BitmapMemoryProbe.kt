package com.ixtafen.colorbynumber

import android.graphics.Bitmap
import com.ixtafen.colorbynumber.gl.toTexture

/**
 * Queued on the GL thread. Uploads a 4096x4096 ARGB bitmap (64 MiB) as a texture, then frees it.
 */
internal object BitmapMemoryProbe : Runnable {
    override fun run() {
        val b = Bitmap.createBitmap(4096, 4096, Bitmap.Config.ARGB_8888)
        b.toTexture(IntArray(1))
        b.recycle()
    }
}
