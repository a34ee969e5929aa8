/*
 * A debug screen for ColorGLSurfaceView. On focus it loads an index bitmap, an SVG outline drawn
 * onto a white square and a colour bitmap from fixed sdcard files, and hands them to the view. Key
 * B queues a new 4096x4096 frame buffer on the view's queue and logs device memory. Key C, which
 * the click handler also triggers, queues BitmapMemoryProbe, and key R recreates the activity.
 */
package com.ixtafen.colorbynumber

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.ixtafen.colorbynumber.gl.ColorGLSurfaceView
import com.ixtafen.colorbynumber.gl.FrameBuffer
import com.pixplicity.sharp.Sharp
import java.io.File
import java.io.FileInputStream

/**
 * requestPermissions on the activity itself exists from API 23, which is what the M requirement
 * covers.
 */
@RequiresApi(Build.VERSION_CODES.M)
class DebugActivity : AppCompatActivity() {
    /**
     * Does the same as pressing C.
     */
    fun onClick(view: View) {
        onKeyDown(KeyEvent.KEYCODE_C, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1000)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_A -> {
                val index =
                    BitmapFactory.decodeFile("/sdcard/temp/20190227-4.webp")
                // The width is used for both sides, so cover and gradient are square whatever the
                // index bitmap's height.
                val w = index.width
                val cover = index.let {
                    Bitmap.createBitmap(
                        w,
                        w,
                        Bitmap.Config.ARGB_8888
                    )
                }
                // The cover is made white first, so the SVG outline is drawn over white rather
                // than transparent pixels.
                cover.eraseColor(Color.WHITE)
                val svgFile = File("/sdcard/temp/20190227-4.svg")
                val outline = FileInputStream(svgFile).use {
                    Sharp.loadInputStream(it).drawable
                }
                // The outline is stretched to fill the whole square cover.
                outline.setBounds(0, 0, cover.width, cover.height)
                outline.draw(Canvas(cover))
                val gradient =
                    Bitmap.createBitmap(
                        w,
                        w,
                        Bitmap.Config.ARGB_8888
                    )
                gradient.eraseColor(Color.WHITE)
                val canvas = Canvas(gradient)
                val paint = Paint()
                paint.style = Paint.Style.FILL
                // Red at the left edge fades to yellow at the right, across the canvas width.
                paint.shader = LinearGradient(
                    0f,
                    0f,
                    canvas.width.toFloat(),
                    0f,
                    Color.RED, Color.YELLOW,
                    Shader.TileMode.REPEAT
                )
                canvas.drawPaint(paint)
                val color =
                    gradient.let {
                        BitmapFactory.decodeFile("/sdcard/temp/20191029-3-color.webp")
                    }
                val surface = findViewById<ColorGLSurfaceView>(com.ixtafen.colorbynumber.R.id.surface)
                // setBitmaps gets the index, the white cover with its outline, and the colour file
                // decoded just above.
                surface.setBitmaps(index, cover, color)
            }
            // Each press adds another 4096x4096 frame buffer, held in frameBuffers so they
            // accumulate, then logs memory.
            KeyEvent.KEYCODE_B -> {
                findViewById<ColorGLSurfaceView>(com.ixtafen.colorbynumber.R.id.surface).queueEvent {
                    frameBuffers.add(FrameBuffer(4096, 4096, true))
                    val memoryInfo = AppUtil.getMemoryInfo(this@DebugActivity)
                    val availMem: Double =
                        memoryInfo.availMem.toDouble()
                    val totalMem: Double =
                        memoryInfo.totalMem.toDouble()
                    // Dividing bytes by 1024 twice gives MiB; for example, 2147483648 bytes logs
                    // 2048.0.
                    AppUtil.logError("mem ${availMem / 1024 / 1024} / ${totalMem / 1024 / 1024}")
                }
            }
            KeyEvent.KEYCODE_C -> {
                findViewById<ColorGLSurfaceView>(com.ixtafen.colorbynumber.R.id.surface).queueEvent(
                    BitmapMemoryProbe
                )
            }
            KeyEvent.KEYCODE_R -> {
                recreate()
            }
        }
        // Every key, handled above or not, is also passed to the default handling, and that result
        // is returned.
        return super.onKeyDown(keyCode, event)
    }

    val frameBuffers: MutableList<FrameBuffer> = mutableListOf()

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Key A runs on every focus gain, so the bitmaps are decoded and set again each time the
        // window regains focus.
        if (hasFocus) {
            onKeyDown(KeyEvent.KEYCODE_A, null)
        }
    }
}
