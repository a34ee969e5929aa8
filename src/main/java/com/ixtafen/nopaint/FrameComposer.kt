/*
 * Turns a coloring job into a video and a colored preview image. writeVideo first draws the
 * outline into a bitmap. For each region in the operate order, it advances a ColorFiller and fades
 * the filler's frame into a cumulative white bitmap over several passes. It multiplies that bitmap
 * under the outline and submits each result to a VideoEncoder, between the callback's background
 * and foreground drawing. It then holds the finished picture for 24 frames and appends the
 * provider's own frames. composeTexture either rebuilds region fills from the lookup CSV onto a
 * blank bitmap or decodes a stored texture, then rescales it and draws the outline on top.
 */
package com.ixtafen.nopaint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import androidx.annotation.WorkerThread
import androidx.core.math.MathUtils
import com.pixplicity.sharp.Sharp
import java.io.File
import java.io.InputStreamReader
import kotlin.math.ceil

/**
 * Stateless singleton apart from whitePixel, so both methods can run independently, each on a
 * worker thread.
 */
object FrameComposer {

    /**
     * Shared 1x1 white bitmap, handed to ColorFiller in composeTexture.
     */
    private val whitePixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
    }

    @WorkerThread
    fun writeVideo(context: Context, videoFile: File, outputSize: Int, resourceProvider: ResourceProvider, callback: CanvasLayer) {
        val outline = resourceProvider.outlineStream.use { stream ->
            Sharp.loadInputStream(stream).drawable
        }
        val encoder = VideoEncoder.Builder(outputSize, outputSize, videoFile.absolutePath)
            .build()
        outline.setBounds(0, 0, outputSize, outputSize)
        // The outline is rasterized once onto white and reused as the base of every frame.
        val outlineBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888).also {
            it.eraseColor(Color.WHITE)
            val canvas = Canvas(it)
            outline.draw(canvas)
            // Detaches the bitmap from the temporary canvas once drawing is done.
            canvas.setBitmap(null)
        }

        var index = resourceProvider.indexStream.use { decodeBitmap(context, it) }
        // Scaling uses filter=false, so the index keeps exact pixel colors and no blended
        // in-between values appear; the texture at 65 is scaled with filtering instead.
        if (index.width != outputSize || index.height != outputSize) {
            index = Bitmap.createScaledBitmap(index, outputSize, outputSize, false)
        }

        val overlay = resourceProvider.overlay

        val renderBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888)
        val renderCanvas = Canvas(renderBitmap)
        // Same size and config as the render target, but kept separately and whitened, so fills
        // accumulate here while renderBitmap is redrawn each frame.
        val cumulativeBitmap = renderBitmap.copy(renderBitmap.config, true)
        cumulativeBitmap.eraseColor(Color.WHITE)

        val orderIds: List<Int> = resourceProvider.operateOrder
        val colorMap = resourceProvider.colorMap
        val (lookupMap, pending) = parseColorConfig(
            resourceProvider.lookupStream,
            colorMap,
            resourceProvider.isAutoFill
        )
        val textureBitmap = resourceProvider.colorStream?.use {
            BitmapFactory.decodeStream(it)!!
        }?.let { b ->
            if (b.width != outputSize || b.height != outputSize) {
                Bitmap.createScaledBitmap(b, outputSize, outputSize, true)
            } else {
                b
            }
        }
        val colorFiller = ColorFiller(
            context, index, orderIds, lookupMap,
            textureBitmap, colorMap
        )
        // MULTIPLY leaves the outline unchanged where the cumulative bitmap is white and keeps
        // black lines black over any fill.
        val combinePaint = Paint().also { it.xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY) }
        renderCanvas.drawBitmap(outlineBitmap, 0f, 0f, null)
        // The overlay is anchored to the bottom-right corner.
        if (overlay != null)
            renderCanvas.drawBitmap(
                overlay,
                outputSize - overlay.width.toFloat(),
                outputSize - overlay.height.toFloat(),
                null
            )
        // The first frame shows only the outline and overlay, before any region is filled.
        encoder.obtainCanvas().also {
            callback.drawBackground(it)
            it.drawBitmap(renderBitmap, 0f, 0f, null)
            callback.drawForeground(it)
        }.let { encoder.submitFrame(it) }

        val cumulativeCanvas = Canvas(cumulativeBitmap)
        val paint = Paint()
        var filterColorCount = orderIds.size
        // Above 500 regions, only the first 80% of orderIds are animated, for example 600 becomes
        // 480.
        if (filterColorCount > 500) {
            filterColorCount = (filterColorCount * 0.8).toInt()
        }
        // Passes per region: 30 regions gives ceil(100/30)=4, 5 regions gives 20 clamped to 8, and
        // 800 gives 1.
        val loop = MathUtils.clamp(ceil(100f / filterColorCount).toInt(), 1, 8)
        val frameCount = resourceProvider.frameCount
        var progress = 0
        // The total of animation passes, appended frames and 24 hold frames is scaled to 100, so
        // progress reaches 100 at the end; the first frame is not counted.
        val progressWeight = 100f / (filterColorCount * loop + frameCount + 24)
        var lastP = 0
        // setProgress is called only when the integer percent changes, and it receives a fraction
        // from 0 to 1.
        val incProgress = {
            val newP = (progress * progressWeight).toInt()
            if (newP != lastP) {
                callback.setProgress(newP.also { lastP = it } / 100f)
            }
        }

        for (i in 0 until filterColorCount) {
            colorFiller.advance(i)
            // Pending regions are marked during the last step, so they show in the final animated
            // frames and in the hold frames.
            if (i == filterColorCount - 1 && pending.isNotEmpty()) {
                colorFiller.markPending(pending)
            }
            repeat(loop) { m ->
                renderCanvas.drawBitmap(outlineBitmap, 0f, 0f, null)
                // Earlier passes use partial alpha and the last pass uses full alpha, so a region
                // fades in. With loop 4, three passes at 63 are followed by one at 255.
                paint.alpha = if (m + 1 < loop) 255 / loop else 255
                cumulativeCanvas.drawBitmap(colorFiller.renderFrame(), 0f, 0f, paint)
                renderCanvas.drawBitmap(cumulativeBitmap, 0f, 0f, combinePaint)
                if (overlay != null)
                    renderCanvas.drawBitmap(
                        overlay,
                        outputSize - overlay.width.toFloat(),
                        outputSize - overlay.height.toFloat(),
                        null
                    )
                encoder.obtainCanvas().also {
                    callback.drawBackground(it)
                    it.drawBitmap(renderBitmap, 0f, 0f, null)
                    callback.drawForeground(it)
                }.let { encoder.submitFrame(it) }
                progress++
                incProgress()
            }
        }

        // Repeats the finished render for 24 frames.
        repeat(24) {
            encoder.obtainCanvas().also {
                callback.drawBackground(it)
                it.drawBitmap(renderBitmap, 0f, 0f, null)
                callback.drawForeground(it)
            }.let { encoder.submitFrame(it) }
            progress++
            incProgress()
        }

        val left: Float
        val top: Float
        if (outputSize > outputSize) {
            left = (outputSize - outputSize) / 2f
            top = 0f
        } else {
            left = 0f
            top = (outputSize - outputSize) / 2f
        }
        // Provider frames are drawn over white without callback decoration; getFrame must not
        // return null for any index below frameCount.
        repeat(frameCount) { i ->
            val bitmap = resourceProvider.getFrame(i)!!
            encoder.obtainCanvas().also {
                it.drawColor(Color.WHITE)
                it.drawBitmap(bitmap, left, top, null)
            }.let { encoder.submitFrame(it) }
            progress++
            incProgress()
        }
        // The encoder is finished before the filler's resources are released.
        encoder.finish()
        colorFiller.release()
    }

    @WorkerThread
    fun composeTexture(
        context: Context,
        resourceProvider: ColorSource,
        preferTexture: Boolean
    ): Bitmap {
        val textureStream = resourceProvider.colorStream
        // The CSV path runs when no texture is supplied or when the texture is not preferred.
        val result = if (textureStream == null || !preferTexture) {
            val lookupMap = LinkedHashMap<Int, LookupInfo>()
            val pending = LinkedHashSet<Int>()
            resourceProvider.lookupStream.use { stream ->
                val headerToIndex = Matrix()
                // Palette indices start at 1 and are assigned in first-seen order of colorInt;
                // colors A, B, A get 1, 2, 1.
                var nextIndex = 1
                val colorIntMap = HashMap<Int, Int>()
                var firstLine = true
                // Regions whose fill level is not above this threshold go to pending. A header
                // column 6 overrides it only when autofill is off.
                var fillThreshold = 4f
                val pt = FloatArray(2)
                // The first line is a header; each following line describes one region.
                InputStreamReader(stream, Charsets.UTF_8).buffered().lineSequence().forEach {
                    val columns = it.split(",")
                    if (!firstLine) {
                        val fillLevel = columns[4].toFloat()
                        if (fillLevel > fillThreshold) {
                            // The key is columns[0] shifted left 8 bits. columns[0] must not
                            // exceed 7fffff, or the value no longer fits an Int and parsing throws.
                            val color = "${columns[0]}00".toInt(16)
                            // Forces the alpha byte to fully opaque.
                            val colorInt = columns[1].toInt(16) or -0x1000000
                            val x = columns[2].toFloat()
                            val y = columns[3].toFloat()
                            val index = colorIntMap[colorInt]
                                ?: nextIndex++.also { colorIntMap[colorInt] = it }
                            pt[0] = x
                            pt[1] = y
                            // Moves the region's anchor point from header space into index-bitmap
                            // space.
                            headerToIndex.mapPoints(pt)
                            val left = columns[5].toInt()
                            val top = columns[6].toInt()
                            val width = columns[7].toInt()
                            // Columns 5 to 8 are left, top, width and height, converted to a right
                            // and bottom edge for Rect.
                            val height = columns[8].toInt()
                            lookupMap[color] = LookupInfo(
                                pt[0], pt[1], fillLevel, colorInt, index,
                                Rect(left, top, left + width, top + height)
                            )
                        } else {
                            val pendingColor = "${columns[0]}00".toInt(16)
                            pending.add(pendingColor)
                        }
                    } else {
                        firstLine = false
                        columns[4].toFloat()
                        columns[5].toFloat()
                        val width = columns[2].toFloat()
                        val height = columns[3].toFloat()
                        val indexDiagonal = IndexSize(width, height).diagonal()
                        val headerDiagonal = columns[0].toFloat()
                        // The scale is the ratio of diagonals. An index diagonal of 2000 over a
                        // header diagonal of 1000 gives k=2, so (10,20) maps to (20,40).
                        val k = indexDiagonal / headerDiagonal
                        headerToIndex.postScale(k, k)
                        if (columns.size > 6 && !resourceProvider.isAutoFill) {
                            fillThreshold = columns[6].toFloat()
                        }
                    }
                }
            }

            val colorMap = resourceProvider.colorMap
            lookupMap.values.forEach {
                // Each region's color is replaced by its colorMap entry when one exists.
                if (colorMap.containsKey(it.color)) {
                    it.color = colorMap[it.color]!!
                }
            }

            resourceProvider.operateOrder.forEach {
                // Every id in operateOrder must be a lookupMap key, otherwise this throws a
                // NullPointerException.
                lookupMap[it]!!.fill = true
            }

            val index = resourceProvider.indexStream.use { decodeBitmap(context, it) }
            // A blank bitmap the size of the index, given to ColorFiller and returned as this
            // branch's result.
            val preview = Bitmap.createBitmap(index.width, index.height, Bitmap.Config.ARGB_8888)
            val texture = textureStream?.use { s ->
                decodeBitmap(context, s)
            }
            val colorFiller = ColorFiller(
                context, index, preview, lookupMap, 1,
                whitePixel, -1, true, true,
            -1, texture, colorMap
            )
            if (pending.isNotEmpty()) {
                colorFiller.markPending(pending)
            }
            colorFiller.release()
            // The index is recycled here, since only preview leaves this branch.
            index.recycle()
            preview
        } else {
            // A mutable decode is needed because the outline is drawn onto the result through a
            // Canvas at 270.
            val option = BitmapFactory.Options().apply { inMutable = true }
            textureStream.use { decodeBitmap(context, it, option) }
        }

        var preview = result
        val previewSize = resourceProvider.maxImageSize
        // Rescales to the requested width and keeps the aspect ratio: 2048x1024 with maxImageSize
        // 512 becomes 512x256.
        if (previewSize != null && previewSize != preview.width) {
            val ratio = preview.height.toFloat() / preview.width
            preview = Bitmap.createScaledBitmap(preview, previewSize, (previewSize * ratio).toInt(), true)
        }
        // The outline is stretched to the preview's bounds and drawn over the fill.
        resourceProvider.outlineStream?.use { s ->
            val outline = Sharp.loadInputStream(s).drawable
            outline.setBounds(0, 0, preview.width, preview.height)
            val canvas = Canvas(preview)
            outline.draw(canvas)
        }
        return preview
    }
}
