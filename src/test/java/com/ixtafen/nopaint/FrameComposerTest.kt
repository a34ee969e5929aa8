/*
 * Renders a sample work's zip through FrameComposer.composeTexture and ColoringDrawable and checks
 * single pixels of the results. ZipSource adapts a zip from stubs/content to ProviderBase, with
 * each entry named after the work. The texture test compares a flat fill, a textured fill and a
 * changed colour. The drawable test polls redrawn frames to see regions appear in operateOrder,
 * and checks that calling stop before loading ends leaves the drawable idle.
 */
package com.ixtafen.nopaint

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import com.ixtafen.colorbynumber.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.zip.ZipFile

/**
 * The picture and the step frames ColorFiller renders from a sample work's zip
 * (stubs/content): region keys are the config's hex ids followed by 00.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameComposerTest {

    /**
     * operateOrder lists the region keys to treat as filled, colorMap maps a palette colour to a
     * replacement, and textured decides whether a colour image entry is offered.
     */
    private class ZipSource(
        val name: String,
        override val operateOrder: List<Int>,
        override val colorMap: Map<Int, Int> = emptyMap(),
        val textured: Boolean = false,
    ) : ProviderBase {
        /**
         * The path is relative to the working directory, so the tests must run from the project
         * root.
         */
        private val zip = ZipFile("stubs/content/$name.zip")
        fun entry(e: String) = zip.getInputStream(zip.getEntry(e))!!
        /**
         * Each getter calls entry again, so every read opens a fresh stream positioned at the
         * start of the entry.
         */
        override val outlineStream get() = entry("$name.svg")
        override val indexStream get() = entry("$name.webp")
        override val lookupStream get() = entry("$name.csv")
        /**
         * Without texturing the colour stream is null, and the first check shows such regions
         * painted in their flat colour.
         */
        override val colorStream get() = if (textured) entry("$name-color.webp") else null
        override val isAutoFill = false
    }

    /** Filled regions in their flat colour, or in the colour image unless their colour was changed. */
    @Test
    fun composeTexturePaintsFilledRegionsFlatOrTextured() {
        // Only region 0x212700 is filled: pixel (87,27) lies in it and takes the flat colour
        // 0xffffb74d, while (39,27), outside it, stays fully transparent.
        val flat = FrameComposer.composeTexture(Host.context, ZipSource("cat", listOf(0x212700)), false)
        assertEquals(0xffffb74d.toInt(), flat.getPixel(87, 27))
        assertEquals(0, Color.alpha(flat.getPixel(39, 27)))

        val all = listOf(0x102000, 0x212700, 0x322e00)
        // With all three regions filled and the colour image present, filled pixels copy the
        // image. At (24,24) the result differs from the flat colour 0xff303f9f, which shows that
        // the texture was used.
        val source = ZipSource("star", all, textured = true)
        val image = BitmapFactory.decodeStream(source.entry("star-color.webp"))
        val textured = FrameComposer.composeTexture(Host.context, source, false)
        assertEquals(image.getPixel(24, 24), textured.getPixel(24, 24))
        assertEquals(image.getPixel(56, 71), textured.getPixel(56, 71))
        assertNotEquals(0xff303f9f.toInt(), textured.getPixel(24, 24))

        // Remapping 0xff303f9f to green turns (24,24) flat green while (56,71) still shows the
        // image, so only a region whose colour changed loses its texture.
        val changed = FrameComposer.composeTexture(Host.context,
            ZipSource("star", all, mapOf(0xff303f9f.toInt() to 0xff00ff00.toInt()), true), false)
        assertEquals(0xff00ff00.toInt(), changed.getPixel(24, 24))
        assertEquals(image.getPixel(56, 71), changed.getPixel(56, 71))
    }

    /** The animated preview paints the saved fill order one region after another, then the whole. */
    @Test
    fun coloringDrawableFollowsTheFillOrder() {
        // The load callback is empty here; the second case uses it to learn when loading has
        // finished.
        val drawable = ColoringDrawable(Host.context, ZipSource("cat", listOf(0x212700, 0x764a00))) {}
        val frame = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
        // Each draw first clears the frame to white, so any region not yet painted reads as white.
        fun draw() = frame.also { it.eraseColor(Color.WHITE); drawable.draw(Canvas(it)) }
        drawable.setBounds(0, 0, 128, 128)
        // The first region in the order, at (87,27), must appear while (63,84), the second, is
        // still white. Then (63,84) turns pink, and (39,27), which is not in the order, stays
        // white.
        assertTrue(Host.waitFor(20) { draw().getPixel(87, 27) != Color.WHITE })
        assertEquals(Color.WHITE, frame.getPixel(63, 84))
        assertTrue(Host.waitFor(10) { draw().getPixel(63, 84) == 0xfff48fb1.toInt() })
        assertEquals(0xffffb74d.toInt(), frame.getPixel(87, 27))
        assertEquals(Color.WHITE, frame.getPixel(39, 27))
        drawable.stop()
        // Stopped while it still loads, it starts no frame loop once loaded.
        var loaded = false
        // stop is called before loading can finish. The test waits for the load callback, pauses
        // one second, and then requires isRunning to be false.
        val stopped = ColoringDrawable(Host.context, ZipSource("cat", listOf(0x212700))) { loaded = true }
        stopped.setBounds(0, 0, 128, 128)
        stopped.stop()
        assertTrue(Host.waitFor(20) { loaded })
        Host.waitFor(1) { false }
        assertTrue(!stopped.isRunning)
    }
}
