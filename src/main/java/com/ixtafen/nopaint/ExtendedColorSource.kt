package com.ixtafen.nopaint

import android.graphics.Bitmap
import java.io.InputStream

interface ExtendedColorSource : ColorSource {

    /**
     * This narrows the inherited nullable stream to non-null.
     */
    override val outlineStream: InputStream
    /**
     * An extra thumbnail that's only used in list.
     * Can be `null`.
     */
    val previewStream: InputStream?

    val isCompleted: Boolean
        get() = false

    /**
     * A full-size image to be used as replacement for ColorFiller's image.
     * Must have same size as the original image, can have transparency.
     */
    fun getFillFrame(): Bitmap

    /**
     * An arbitrary number of steps to be considered.
     */
    val maxSteps: Int

    /**
     * Defaults to true, so implementers override it only to opt out.
     */
    val isAnimated: Boolean
        get() = true

    /**
     * Steps until full color is reached.
     */
    val stepOverride: Int
        get() = -1

    /**
     * Long presses vibrate.
     */
    val isVibrationEnabled: Boolean

    /**
     * A long press followed by a drag fills every region passed over.
     */
    val isFillEnabled: Boolean

}
