package com.ixtafen.nopaint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect

/**
 * The colouring engine. Each pixel's RGB in the index image is the key of the region it belongs
 * to (the config's hex id followed by 00, e.g. id "1a2b" gives 0x1a2b00); every operation finds a
 * region's pixels through that key.
 *
 * The board form (PaintView, FrameComposer.composeTexture) keeps the fill state in the
 * [LookupInfo] map and paints into the colour bitmap: filled regions in their colour (or the
 * colour image's pixels), the unfilled regions of the current number in the chosen texture tinted
 * with the chosen colour. The step form (ColoringDrawable, FrameComposer.writeVideo) paints the
 * regions of the saved fill order, step by step, into a transparent frame the caller blends in.
 */
class ColorFiller private constructor(
    index: Bitmap,
    private val target: Bitmap,
    private val regions: Map<Int, LookupInfo>,
    private val colors: Map<Int, Int>,
    private val order: List<Int>,
    image: Bitmap?,
    private var changeColors: Map<Int, Int>,
    private var number: Int,
    private val background: Int,
    private val renderOnly: Boolean,
    private val ownsTarget: Boolean,
) {

    interface FillListener {
        /**
         * Every region of [colorNum] is filled.
         */
        fun onColorFilled(colorNum: Int)
    }

    /**
     * The board form: [colorBitmap] (same size as [index]) is painted in place. [texture] tinted
     * with [tint] marks the unfilled regions of the current [number]. [needClean] paints the
     * regions already marked filled; [renderOnly] paints once, without the texture marks.
     */
    constructor(
        context: Context, index: Bitmap, colorBitmap: Bitmap, regions: Map<Int, LookupInfo>, number: Int,
        texture: Bitmap, tint: Int, needClean: Boolean, renderOnly: Boolean, background: Int,
        image: Bitmap?, changeColors: Map<Int, Int>,
    ) : this(index, colorBitmap, regions, emptyMap(), emptyList(), image, changeColors, number, background, renderOnly, false) {
        setTexture(texture, tint)
        if (needClean) fill(regions.filterValues { it.fill }.keys)
        drawMarks(true)
    }

    /**
     * The step form: [order] holds region keys in fill order, [colors] each key's colour.
     */
    constructor(
        context: Context, index: Bitmap, order: List<Int>, colors: Map<Int, Int>, image: Bitmap?,
        changeColors: Map<Int, Int>,
    ) : this(
        index, Bitmap.createBitmap(index.width, index.height, Bitmap.Config.ARGB_8888), emptyMap(), colors,
        order, image, changeColors, 0, Color.TRANSPARENT, true, true,
    )

    private class Span(val start: Int, var end: Int, val bounds: Rect)

    private val width = index.width
    private val height = index.height
    private val keys = IntArray(width * height)
    private val positions = IntArray(width * height)
    private val spans = HashMap<Int, Span>()
    private val imagePixels: IntArray?
    private val recolored = HashSet<Int>()
    private var tile = intArrayOf(Color.WHITE)
    private var tileWidth = 1
    private var tileHeight = 1
    private var tint = Color.WHITE
    private var shader: Bitmap? = null
    private var listener: FillListener? = null
    private var pending: Set<Int> = emptySet()
    private var lastKey = 0
    private var stopped = false
    private var step = 0

    /**
     * The bitmap painted into: the colour bitmap, or the step frame.
     */
    val bitmap: Bitmap get() = target

    init {
        // Groups the pixel positions by key, so a region is painted without scanning the image.
        index.getPixels(keys, 0, width, 0, 0, width, height)
        val stats = HashMap<Int, IntArray>()
        for (p in keys.indices) {
            val key = keys[p] and 0xffffff
            keys[p] = key
            val x = p % width
            val y = p / width
            val s = stats.getOrPut(key) { intArrayOf(0, x, y, x, y) }
            s[0]++
            if (x < s[1]) s[1] = x
            if (x > s[3]) s[3] = x
            if (y > s[4]) s[4] = y
        }
        var start = 0
        stats.forEach { (key, s) ->
            spans[key] = Span(start, start, Rect(s[1], s[2], s[3] + 1, s[4] + 1))
            start += s[0]
        }
        for (p in keys.indices) {
            positions[spans[keys[p]]!!.end++] = p
        }
        imagePixels = image?.let {
            val scaled = if (it.width == width && it.height == height) it else Bitmap.createScaledBitmap(it, width, height, true)
            IntArray(width * height).also { pixels -> scaled.getPixels(pixels, 0, width, 0, 0, width, height) }
        }
        // With a colour image, regions whose colour was changed show the flat colour instead.
        val changed = changeColors.values.toSet()
        regions.forEach { (key, info) -> if (info.color in changed) recolored += key }
        colors.forEach { (key, color) -> if (color in changed) recolored += key }
    }

    fun attach(listener: FillListener) {
        this.listener = listener
    }

    fun buildLookup(): Map<Int, LookupInfo> = regions

    fun getColorBitmap(): Bitmap = target

    /**
     * Holds only the region filled last by an animated [fillAt], transparent elsewhere; the view
     * spreads it over the colour bitmap.
     */
    fun getShaderBitmap(): Bitmap =
        shader ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { shader = it }

    fun getBackgroundColor() = background

    /**
     * Key of the region filled last.
     */
    fun lastFilledKey() = lastKey

    fun setNumber(number: Int) {
        if (number == this.number) return
        drawMarks(false)
        this.number = number
        drawMarks(true)
    }

    /**
     * Fills the region under (x, y), in index pixels, if it is unfilled and has the current
     * number. With [animate] the region goes to the shader bitmap instead of the colour bitmap.
     */
    fun fillAt(x: Float, y: Float, animate: Boolean = false): Boolean {
        val px = x.toInt()
        val py = y.toInt()
        if (stopped || px !in 0 until width || py !in 0 until height) return false
        val key = keys[py * width + px]
        val info = regions[key] ?: return false
        if (info.fill || info.number != number) return false
        info.fill = true
        lastKey = key
        if (animate) {
            getShaderBitmap().eraseColor(Color.TRANSPARENT)
            paintFill(getShaderBitmap(), key)
        } else {
            paintFill(target, key)
        }
        notifyIfDone(info.number)
        return true
    }

    /**
     * Fills every unfilled region of [color] at once and returns their keys.
     */
    fun fillRegionsOf(color: Int): List<Int> {
        if (stopped) return emptyList()
        val filled = regions.filterValues { !it.fill && it.color == color }.keys.toList()
        filled.forEach {
            regions.getValue(it).fill = true
            paintFill(target, it)
        }
        if (filled.isNotEmpty()) {
            lastKey = filled.last()
            notifyIfDone(regions.getValue(lastKey).number)
        }
        return filled
    }

    /**
     * Takes a filled region back to unfilled.
     */
    fun unfill(key: Int): Boolean {
        val info = regions[key]
        if (info == null || !info.fill) return false
        info.fill = false
        stopped = false
        paint(target, key) { if (info.number == number) mark(it) else background }
        return true
    }

    /**
     * Repaints the filled regions of the current number after their colour changed; [reverse]
     * goes back to the colour image's pixels where there is one. True if anything was repainted.
     */
    fun applyColor(color: Int, reverse: Boolean): Boolean {
        val keys = regions.filterValues { it.number == number }.keys
        if (reverse) recolored -= keys else recolored += keys
        val filled = keys.filter { regions.getValue(it).fill }
        fill(filled)
        return filled.isNotEmpty()
    }

    /**
     * Recolours the regions whose colour is a key of [changeColors] to its value.
     */
    fun changeColor(changeColors: Map<Int, Int>) {
        this.changeColors = changeColors
        regions.forEach { (key, info) ->
            changeColors[info.color]?.let {
                info.color = it
                recolored += key
                if (info.fill) paintFill(target, key)
            }
        }
    }

    /**
     * A new texture (null keeps the current one) and tint for the marks of the current number.
     */
    fun setSourceBitmap(texture: Bitmap?, tint: Int) {
        setTexture(texture, tint)
        drawMarks(true)
    }

    /**
     * Removes the texture marks before the colour bitmap is exported; [reset] puts them back.
     */
    fun prepareDraw() = drawMarks(false)

    fun reset() = drawMarks(true)

    fun clearFillState() {
        lastKey = 0
        shader?.eraseColor(Color.TRANSPARENT)
    }

    /**
     * The small regions that get no number; they are painted when the picture is complete.
     */
    fun setPendingFills(pending: Set<Int>) {
        this.pending = pending
    }

    /**
     * The picture is complete: nothing more is filled, and the pending regions are painted.
     */
    fun stopFill() {
        if (stopped) return
        stopped = true
        fill(pending)
    }

    fun markPending(pending: Set<Int>) = fill(pending)

    fun fill(keys: Collection<Int>) = keys.forEach { paintFill(target, it) }

    /**
     * Step form: the frame shows the next region of the order. True, with an empty frame, once
     * the order is through; the next call starts again.
     */
    fun advance(): Boolean {
        target.eraseColor(Color.TRANSPARENT)
        if (step >= order.size) {
            step = 0
            return true
        }
        paintFill(target, order[step++])
        return false
    }

    /**
     * Step form: the frame shows step [i]'s regions. Above 500 regions there are 80% as many
     * steps as regions (as FrameComposer counts them), so some steps take two.
     */
    fun advance(i: Int) {
        target.eraseColor(Color.TRANSPARENT)
        val n = order.size
        val steps = if (n > 500) (n * 0.8).toInt() else n
        for (j in i * n / steps until (i + 1) * n / steps) paintFill(target, order[j])
    }

    fun renderFrame(): Bitmap = target

    fun clear() {
        step = 0
        target.eraseColor(Color.TRANSPARENT)
    }

    fun release() {
        shader?.recycle()
        shader = null
        if (ownsTarget) target.recycle()
    }

    private fun notifyIfDone(number: Int) {
        if (regions.values.none { it.number == number && !it.fill }) listener?.onColorFilled(number)
    }

    private fun setTexture(texture: Bitmap?, tint: Int) {
        this.tint = tint
        if (texture != null) {
            tileWidth = texture.width
            tileHeight = texture.height
            tile = IntArray(tileWidth * tileHeight)
            texture.getPixels(tile, 0, tileWidth, 0, 0, tileWidth, tileHeight)
        }
    }

    /**
     * Shows (or clears to the background) the texture marks of the current number's unfilled
     * regions.
     */
    private fun drawMarks(show: Boolean) {
        if (renderOnly) return
        regions.forEach { (key, info) ->
            if (!info.fill && info.number == number) paint(target, key) { if (show) mark(it) else background }
        }
    }

    /**
     * The texture, tiled from the top left and multiplied by the tint.
     */
    private fun mark(p: Int): Int {
        val t = tile[(p / width % tileHeight) * tileWidth + p % width % tileWidth]
        return Color.rgb(
            Color.red(t) * Color.red(tint) / 255,
            Color.green(t) * Color.green(tint) / 255,
            Color.blue(t) * Color.blue(tint) / 255,
        )
    }

    private fun paintFill(bitmap: Bitmap, key: Int) {
        val color = regions[key]?.color ?: colors[key]
        val image = imagePixels
        if (image != null && (color == null || key !in recolored)) {
            paint(bitmap, key) { image[it] }
        } else {
            val c = color ?: PENDING_COLOR
            paint(bitmap, key) { c }
        }
    }

    private inline fun paint(bitmap: Bitmap, key: Int, color: (Int) -> Int) {
        val span = spans[key] ?: return
        val b = span.bounds
        val w = b.width()
        val buffer = IntArray(w * b.height())
        bitmap.getPixels(buffer, 0, w, b.left, b.top, w, b.height())
        for (i in span.start until span.end) {
            val p = positions[i]
            buffer[(p / width - b.top) * w + p % width - b.left] = color(p)
        }
        bitmap.setPixels(buffer, 0, w, b.left, b.top, w, b.height())
    }

    private companion object {
        /**
         * The config gives the pending (numberless) regions no colour; they are painted grey.
         */
        const val PENDING_COLOR = 0xff9e9e9e.toInt()
    }
}
