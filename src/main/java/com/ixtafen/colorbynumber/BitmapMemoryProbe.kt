/*
 * Meant to be queued to the GL thread, as DebugActivity does, to upload and then free one large
 * texture.
 */
package com.ixtafen.colorbynumber

import android.graphics.Bitmap
import android.opengl.GLES20
import com.ixtafen.colorbynumber.gl.toTexture

internal object BitmapMemoryProbe : Runnable {
    override fun run() {
        // At 4 bytes per pixel, this bitmap holds 64 MiB.
        val bitmap = Bitmap.createBitmap(4096, 4096, Bitmap.Config.ARGB_8888)
        val texture = IntArray(1)
        bitmap.toTexture(texture)
        GLES20.glDeleteTextures(1, texture, 0)
        bitmap.recycle()
    }
}
