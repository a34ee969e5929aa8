package com.ixtafen.nopaint

import android.graphics.Bitmap
import android.graphics.Color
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
     * The texture, tiled and multiplied by [tintColor], that marks the unfilled regions of the
     * current number.
     */
    fun getTexture(): Bitmap

    /**
     * The tint of the texture marks.
     */
    val tintColor: Int

    /**
     * Defaults to true, so implementers override it only to opt out.
     */
    val isAnimated: Boolean
        get() = true

    /**
     * Colour of the picture where nothing is filled or marked; white by default.
     */
    val backgroundColor: Int
        get() = Color.WHITE

    /**
     * Long presses vibrate.
     */
    val isVibrationEnabled: Boolean

    /**
     * A long press followed by a drag fills every region passed over.
     */
    val isFillEnabled: Boolean

}
