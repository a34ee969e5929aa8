package com.ixtafen.colorbynumber.gl

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws the picture as one textured square: the cover (outline) multiplied by the colour image
 * wherever a region is filled. Regions are told apart by the index image (pixel RGB = region key).
 * Filled regions are kept in a mask frame buffer of the index size; a region being filled shows
 * inside a circle around the tap that grows with alpha. Built and used on the GL thread.
 */
class SquareDrawer(
    context: Context,
    indexBitmap: Bitmap,
    coverBitmap: Bitmap,
    colorBitmap: Bitmap,
    private val surfaceSize: FloatArray
) {

    private val vertexShaderCode = """
        uniform mat4 uMVPMatrix;
        attribute vec4 vPosition;
        attribute vec2 aTexCoord;
        varying vec2 vTexCoord;
        void main() {
            gl_Position = uMVPMatrix * vPosition;
            vTexCoord = aTexCoord;
        }
    """.trimIndent()

    // A region matches when the index pixel's RGB equals the key, within half a step of 1/255.
    private val fragmentHeader = """
        #ifdef GL_FRAGMENT_PRECISION_HIGH
        precision highp float;
        #else
        precision mediump float;
        #endif
        varying vec2 vTexCoord;
        uniform sampler2D uIndex;
        uniform vec4 uFillColor;
        float inRegion() {
            return step(distance(texture2D(uIndex, vTexCoord).rgb, uFillColor.rgb), 0.002);
        }
    """.trimIndent()

    private val pictureShaderCode = fragmentHeader + "\n" + """
        uniform sampler2D uCover;
        uniform sampler2D uColor;
        uniform sampler2D uMask;
        uniform vec2 uCenter;
        uniform float uRadius;
        uniform float uAnimate;
        void main() {
            vec4 cover = texture2D(uCover, vTexCoord);
            vec4 color = texture2D(uColor, vTexCoord);
            // The mask was drawn with GL's bottom-up rows, the bitmaps are top-down.
            float filled = texture2D(uMask, vec2(vTexCoord.x, 1.0 - vTexCoord.y)).r;
            float growing = inRegion() * step(distance(vTexCoord, uCenter), uRadius) * uAnimate;
            gl_FragColor = cover * mix(vec4(1.0), color, max(filled, growing));
        }
    """.trimIndent()

    private val maskShaderCode = fragmentHeader + "\n" + """
        void main() {
            if (inRegion() < 0.5) discard;
            gl_FragColor = vec4(1.0);
        }
    """.trimIndent()

    private val vertexBuffer = floatBuffer(
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    )

    // The top of the square shows the bitmaps' first row.
    private val texCoordBuffer = floatBuffer(
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f
    )

    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    private val pictureProgram = linkProgram(pictureShaderCode)
    private val maskProgram = linkProgram(maskShaderCode)
    private val indexTexture = IntArray(1)
    private val coverTexture = IntArray(1)
    private val colorTexture = IntArray(1)
    private val mask = FrameBuffer(indexBitmap.width, indexBitmap.height)

    init {
        indexBitmap.toTexture(indexTexture)
        coverBitmap.toTexture(coverTexture, linear = true)
        colorBitmap.toTexture(colorTexture, linear = true)
        checkGlError("SquareDrawer textures")
        // The mask starts white from FrameBuffer's clear: black is "nothing filled yet".
        mask.use {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
        GLES20.glViewport(0, 0, surfaceSize[0].toInt(), surfaceSize[1].toInt())
    }

    /**
     * Marks every pixel of the region with key [rgba] as filled, for good.
     */
    fun setColor(rgba: FloatArray) {
        mask.use {
            GLES20.glUseProgram(maskProgram)
            bindTexture(maskProgram, "uIndex", 0, indexTexture[0])
            GLES20.glUniform4fv(GLES20.glGetUniformLocation(maskProgram, "uFillColor"), 1, rgba, 0)
            drawSquare(maskProgram, identity)
        }
        // FrameBuffer.bind set the viewport to the mask's size.
        GLES20.glViewport(0, 0, surfaceSize[0].toInt(), surfaceSize[1].toInt())
        checkGlError("setColor")
    }

    /**
     * Draws the picture with [mvpMatrix]. With [animate], the region with key [fillColor] also shows
     * inside a circle of radius [fillRadius] (texture units) around [fillCenter].
     */
    fun draw(mvpMatrix: FloatArray, fillCenter: FloatArray, fillColor: FloatArray, fillRadius: Float, animate: Boolean) {
        GLES20.glUseProgram(pictureProgram)
        bindTexture(pictureProgram, "uIndex", 0, indexTexture[0])
        bindTexture(pictureProgram, "uCover", 1, coverTexture[0])
        bindTexture(pictureProgram, "uColor", 2, colorTexture[0])
        bindTexture(pictureProgram, "uMask", 3, mask.getTexture())
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(pictureProgram, "uFillColor"), 1, fillColor, 0)
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(pictureProgram, "uCenter"), 1, fillCenter, 0)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(pictureProgram, "uRadius"), fillRadius)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(pictureProgram, "uAnimate"), if (animate) 1f else 0f)
        drawSquare(pictureProgram, mvpMatrix)
        checkGlError("draw")
    }

    private fun drawSquare(program: Int, mvpMatrix: FloatArray) {
        val position = GLES20.glGetAttribLocation(program, "vPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
    }

    private fun bindTexture(program: Int, name: String, unit: Int, texture: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit)
    }

    private fun linkProgram(fragmentShaderCode: String): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode))
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode))
        GLES20.glLinkProgram(program)
        checkGlError("glLinkProgram")
        return program
    }

    private fun floatBuffer(vararg values: Float): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values)
            position(0)
        }
}
