/*
 * Shared OpenGL ES 2.0 helpers for the renderer classes: error checks that throw, shader creation,
 * linear range mapping, color conversion to normalized floats, bitmap upload to a texture and
 * scoped framebuffer binding. Every GL call here must run on the thread that owns the current
 * context.
 */
package com.ixtafen.colorbynumber.gl

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log

fun checkGlError(glOperation: String) {
    val error = GLES20.glGetError()
    // glGetError returns one pending flag per call, so only the first error is reported.
    if (error != GLES20.GL_NO_ERROR) {
        Log.e("MyGLRenderer", "$glOperation: glError $error")
        throw RuntimeException("$glOperation: glError $error")
    }
}

fun compileShader(type: Int, shaderCode: String): Int {

    // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
    // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
    return GLES20.glCreateShader(type).also { shader ->

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
    }
}

inline fun mapRange(value: Float,
                    inMin: Float, inMax: Float,
                    rangeMin: Float, rangeMax: Float): Float {
    // Example: mapRange(250, 0, 500, 0, 1) = 0.5. Equal inMin and inMax divide by zero and give
    // infinity or NaN.
    return rangeMin + ((value - inMin) / (inMax - inMin)) * (rangeMax - rangeMin);
}

fun colorToRgba(color: Int): FloatArray {
    // The color's alpha is dropped; Color.rgb(255, 128, 0) becomes (1, 0.502, 0, 1).
    return floatArrayOf(
        Color.red(color) / 255f,
        Color.green(color) / 255f,
        Color.blue(color) / 255f,
        1f
    )
}

fun Bitmap.toTexture(
    texture: IntArray,
    linear: Boolean = false,
    recycle: Boolean = false,
    repeat: Boolean = false
) {
    // The new id goes into texture[0] and stays bound after this returns.
    GLES20.glGenTextures(1, texture, 0)

    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0])
    val filter = if (linear) GLES20.GL_LINEAR else GLES20.GL_NEAREST
    // set filtering
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter)
    // set wrapping
    val wrap = if (repeat) GLES20.GL_REPEAT else GLES20.GL_CLAMP_TO_EDGE
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap)

    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this, 0)

    // Safe to recycle here because texImage2D has already copied the pixels into GL.
    if (recycle) {
        recycle()
    }
}

inline fun FrameBuffer.use(block: () -> Unit) {
    bind()
    block()
    // Runs only when block returns normally; if block throws, the framebuffer stays bound.
    unbind()
}
