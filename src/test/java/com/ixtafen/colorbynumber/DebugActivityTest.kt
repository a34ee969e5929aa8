package com.ixtafen.colorbynumber

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.opengl.GLES20
import android.os.Looper
import android.view.KeyEvent
import com.ixtafen.colorbynumber.gl.ColorGLSurfaceView
import com.ixtafen.colorbynumber.gl.ColorRenderer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The debug GL screen. Robolectric draws no GL: its GL thread runs the queued events against
 * GLES20 calls that do nothing, so this follows each key to its GL calls without a crash.
 */
@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {

    /** Waits until the GL thread has run everything queued before. */
    private fun ColorGLSurfaceView.drain() =
        assertTrue(CountDownLatch(1).also { latch -> queueEvent { latch.countDown() } }.await(20, TimeUnit.SECONDS))

    @Test
    fun keysReachTheirGlCallsOnTheGlThread() {
        val crashes = Collections.synchronizedList(mutableListOf<Throwable>())
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val controller = Robolectric.buildActivity(DebugActivity::class.java).setup()
            val debug = controller.get()
            assertEquals(1000, shadowOf(debug).lastRequestedPermission.requestCode)
            val surface = debug.findViewById<ColorGLSurfaceView>(R.id.surface)

            debug.onKeyDown(KeyEvent.KEYCODE_B, null)          // a 4096² frame buffer with depth, then memory
            debug.onKeyDown(KeyEvent.KEYCODE_B, null)
            debug.onClick(surface)                              // the button: same as C, the texture probe
            surface.drain()
            assertEquals(2, debug.frameBuffers.size)

            // Key A's GL part with bitmaps of its shape (its developer files are not on this machine).
            val index = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF102000.toInt()) }
            val cover = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            surface.setBitmaps(index, cover, cover)
            surface.drain()
            val renderer = ColorGLSurfaceView::class.java.getDeclaredField("renderer").apply { isAccessible = true }.get(surface) as ColorRenderer
            renderer.square                                     // built on the GL thread (throws while not)
            // A gesture's matrix is written on the GL thread, not while it is busy drawing.
            val model = ColorRenderer::class.java.getDeclaredField("modelMatrix").apply { isAccessible = true }.get(renderer) as FloatArray
            val before = model.clone()
            val gate = CountDownLatch(1)
            surface.queueEvent { gate.await() }
            surface.onMatrixChanged(Matrix(), true)             // the first sets the baseline
            surface.onMatrixChanged(Matrix().apply { setScale(3f, 3f) }, true)
            val during = model.clone()
            gate.countDown()
            assertArrayEquals(before, during, 0f)
            surface.drain()
            surface.animateFill(floatArrayOf(10f, 10f), index.getPixel(10, 10))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            surface.drain()                                     // the fill ran into the mask frame buffer
            // Key R recreates the screen, whose focus redoes key A: that needs the developer's files, so it is left out.
            controller.pause().stop().destroy()
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    /** Key C's probe frees the texture it uploads. */
    @Test
    @Config(shadows = [DeletedTextures::class])
    fun probeDeletesItsTexture() {
        BitmapMemoryProbe.run()
        assertEquals(1, DeletedTextures.count)
    }

    @Implements(GLES20::class)
    class DeletedTextures : ShadowGLES20() {
        companion object {
            var count = 0

            @JvmStatic @Implementation
            fun glDeleteTextures(n: Int, textures: IntArray, offset: Int) { count += n }
        }
    }
}
