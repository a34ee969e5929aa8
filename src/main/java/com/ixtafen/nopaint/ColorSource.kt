package com.ixtafen.nopaint

import java.io.InputStream

interface ColorSource {

    /**
     * Defaults to no outline. ExtendedColorSource requires one.
     */
    val outlineStream: InputStream? get() = null

    val indexStream: InputStream

    /**
     * If returned `true`,
     * the numbers from [lookupStream] will be disabled until the input file is running out of numbers,
     * and will be treated as fill regions afterward.
     */
    val isAutoFill: Boolean

    /**
     * A full-size image used as the most recently filled colors for the given index.
     * All pixels with the index specified in `indices` must be filled with getRawColor.
     * Must have same size as the original image, without transparency.
     *
     * Can be `null`.
     */
    val colorStream: InputStream?

    val lookupStream: InputStream
    val operateOrder: List<Int>
    val colorMap: Map<Int, Int>

    /**
     * Largest size, in pixels, the picture is loaded at. Defaults to null, meaning no cap.
     */
    val maxImageSize: Int? get() = null

}
