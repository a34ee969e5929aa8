/*
 * Wraps an offscreen OpenGL framebuffer whose color target is a texture, so drawing goes into that
 * texture and is later sampled through getTexture. The constructor builds everything at once, so
 * it needs a current GL context on the calling thread. Callers draw between bind and unbind,
 * directly or through the use extension in the helpers.
 */
package com.ixtafen.colorbynumber.gl

import android.graphics.Bitmap
import android.opengl.GLES20
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer

class FrameBuffer(private val width: Int, private val height: Int, private val hasDepth: Boolean = false) {
    private var textureId = 0
    private var framebufferId = 0
    private var renderbufferId = 0

    private var needsSave = false

    init {
        prepare(width, height)
    }

    /**
     * Allocates an empty RGB texture of the given size with nearest filtering and edge clamping,
     * then creates the framebuffer and attaches the texture as its color target. A 16-bit depth
     * renderbuffer is attached only when hasDepth is true. The one-element array is reused to
     * receive each generated id in turn. It throws if GL reports an error or the buffer is
     * incomplete. It leaves the texture cleared to white and restores the default bindings.
     */
    private fun prepare(texWidth: Int, texHeight: Int) {
        checkGlError("prepareFramebuffer start")

        // Create a texture for rendering to
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        checkGlError("glGenTextures")
        textureId = textures[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        checkGlError("glBindTexture $textureId")
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, texWidth, texHeight, 0,
            GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, null)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        checkGlError("glTexParameter")

        // Create framebuffer object and bind it
        GLES20.glGenFramebuffers(1, textures, 0)
        checkGlError("glGenFramebuffers")
        framebufferId = textures[0]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
        checkGlError("glBindFramebuffer " + framebufferId)

        if (hasDepth) {
            // Create a depth buffer and bind it
            GLES20.glGenRenderbuffers(1, textures, 0)
            checkGlError("glGenRenderbuffers")
            renderbufferId = textures[0]
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferId)
            checkGlError("glBindRenderbuffer $renderbufferId")

            // Allocate storage for the depth buffer
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, texWidth, texHeight)
            checkGlError("glRenderbufferStorage")

            // Attach the depth buffer and the texture (color buffer) to the framebuffer object
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbufferId)
            checkGlError("glFramebufferRenderbuffer")
        }

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, textureId, 0)
        checkGlError("glFramebufferTexture2D")

        // See if GLES is happy with all this.
        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw RuntimeException("Framebuffer not complete, status=$status")
        }

        // Initializing
        GLES20.glClearColor(1f, 1f, 1f, 1f)
        // Clears while the new framebuffer is still bound, so only its texture turns white.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // Switch back to the default framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0)
        checkGlError("prepareFramebuffer done")
    }

    private fun saveToFile() {
        // Four bytes per pixel to hold GL_RGBA output.
        val buf = ByteBuffer.allocateDirect(width*height*4)
        buf.rewind()
        // Reads from whatever framebuffer is bound; unbind calls this before switching back, so it
        // reads this buffer. GL returns rows starting from the bottom.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
        BufferedOutputStream(FileOutputStream("/sdcard/a.png")).use { bos ->
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // copyPixelsFromBuffer reads from the buffer's position, so it is rewound again after
            // the read.
            buf.rewind()
            bmp.copyPixelsFromBuffer(buf)
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos)
            bmp.recycle()
        }
    }

    fun bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
        // The viewport stays at the buffer size after unbind; drawing to the screen afterwards
        // needs its own glViewport call.
        GLES20.glViewport(0, 0, width, height)
    }

    fun unbind() {
        if (needsSave) {
            saveToFile()
            needsSave = false
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    /**
     * The texture holds what was drawn between bind and unbind and can be sampled once unbound.
     */
    fun getTexture(): Int {
        return textureId
    }
}
