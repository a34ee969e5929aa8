package com.ixtafen.colorbynumber.gl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * scale, fillCenter, fillColor and fillRadius are written from the UI thread and read in onDrawFrame
 * on the GL thread; the matrices are written on the GL thread only.
 */
class ColorRenderer(private val context: Context) : GLSurfaceView.Renderer {

    // mvpMatrix is an abbreviation for "Model View Projection Matrix"
    private val mvpMatrix = FloatArray(16)
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    private val modelMatrix = FloatArray(16)
    private val mvMatrix = FloatArray(16)

    private val surfaceSize = FloatArray(2)
    lateinit var square: SquareDrawer

    var scale = 1f
    private var aspect = 1f
    var fillCenter = FloatArray(2)
    var fillColor = colorToRgba(Color.rgb(0, 0, 0))
    var fillRadius = 0f

    private var ready = false
    var transformDirty = false

    fun setBitmaps(indexBitmap: Bitmap, coverBitmap: Bitmap, colorBitmap: Bitmap) {
        square = SquareDrawer(context, indexBitmap, coverBitmap, colorBitmap, surfaceSize)
        // Uses the aspect ratio from the last onSurfaceChanged.
        updateMatrices(0f, 0f)
        ready = true
    }

    fun fill(color: Int) {
        transformDirty = false
        square.setColor(colorToRgba(color))
    }

    fun updateMatrices(translationX: Float, translationY: Float) {
        transformDirty = true
        Matrix.setIdentityM(modelMatrix, 0)

        // Calculate the projection and view transformation
        Matrix.scaleM(modelMatrix, 0, scale * aspect, scale * aspect, 1f)
        Matrix.translateM(modelMatrix, 0, translationX, translationY, 0f)
        Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvMatrix, 0)
    }

    override fun onDrawFrame(unused: GL10) {
        // Redraw background color
        GLES20.glClearColor(1f, 1f, 1f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        // The clear runs before this check, so the view shows white until the bitmaps are set.
        if (!ready) return

        transformDirty = true
        // Draw shape
        square.draw(mvpMatrix, fillCenter, fillColor, fillRadius, true)
    }

    override fun onSurfaceChanged(unused: GL10, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)

        aspect = width.toFloat() / height
        surfaceSize[0] = width.toFloat()
        surfaceSize[1] = height.toFloat()

        // The x range is ±aspect and y is ±1. With the eye at z=3, near 3 and far 7 keep world z
        // from 0 down to -4 visible.
        Matrix.orthoM(projectionMatrix, 0, -aspect, aspect, -1f, 1f, 3f, 7f)

        // Calculate the projection and view transformation
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 3f, 0f, 0f, 0f, 0f, 1f, 0f)

    }

    override fun onSurfaceCreated(unused: GL10, config: EGLConfig) {
        // Set the background frame color
        GLES20.glClearColor(1f, 1f, 1f, 1f);
    }
}
