/*
 * Supplies the overlay and the numbered frames appended after the fill animation.
 */
package com.ixtafen.nopaint

import android.graphics.Bitmap

interface ResourceProvider: ProviderBase {

    val frameCount: Int

    val overlay: Bitmap?

    fun getFrame(index: Int): Bitmap?

}
