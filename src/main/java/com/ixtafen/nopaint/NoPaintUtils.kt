/*
 * Shared helpers for the drawing code: parsing a comma-separated color configuration into a color
 * map and a grey set, decoding bitmaps, linear range mapping, running code while swallowing
 * errors, and vibrating across API levels. The only shared state is the initialized flag, which
 * decodeBitmap sets after its first Spectrum native-library load.
 */
package com.ixtafen.nopaint

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.annotation.RequiresPermission
import com.facebook.spectrum.BitmapTarget
import com.facebook.spectrum.EncodedImageSource
import com.facebook.spectrum.Spectrum
import com.facebook.spectrum.SpectrumSoLoader
import com.facebook.spectrum.logging.BaseSpectrumLogger
import com.facebook.spectrum.options.DecodeOptions
import com.facebook.spectrum.plugins.SpectrumPluginWebp
import java.io.InputStream

private var initialized = false

/**
 * The first line is a header; every later row needs at least five columns. Column 0 is a hex key
 * shifted left one byte, column 1 a hex color, and column 4 a score compared against the
 * threshold.
 */
fun parseColorConfig(configStream: InputStream, replaceMap: Map<Int, Int>?, expert: Boolean): Pair<MutableMap<Int, Int>, MutableSet<Int>> {
    val colorMap = mutableMapOf<Int, Int>()
    val replaceMap = replaceMap ?: emptyMap()
    val greys: MutableSet<Int> =
            mutableSetOf()
    configStream.use {
        var isFirstLine = true
        var threshold = 4f
        it.bufferedReader().lineSequence().forEach {
            val s = it.split(",")
            if (isFirstLine) {
                // The header line may carry a custom threshold; expert mode keeps the default.
                if (!expert) {
                    // Column 6 of the header overrides the threshold of 4, but only when not in
                    // expert mode.
                    threshold = if (s.size > 6) s[6].toFloat() else 4f
                }
                isFirstLine = false
            } else {
                if (s[4].toFloat() > threshold) {
                    // Forcing full alpha turns "00ff00" into 0xff00ff00, and replaceMap is looked
                    // up with that opaque value.
                    val value = Integer.parseInt(s[1], 16) or 0xff000000.toInt()
                    // Appending "00" shifts the key, so "1a2b3c" becomes 0x1a2b3c00.
                    colorMap[Integer.parseInt(s[0] + "00", 16)] = replaceMap[value] ?: value
                } else {
                    // Scores equal to the threshold also count as grey.
                    greys += Integer.parseInt(s[0] + "00", 16)
                }
            }
        }
    }
    return Pair(colorMap, greys)
}

/**
 * Newer APIs use BitmapFactory, and a null decode throws there because of !!.
 */
fun decodeBitmap(context: Context, inputStream: InputStream, options: BitmapFactory.Options? = null): Bitmap {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
        return BitmapFactory.decodeStream(inputStream, null, options)!!
    } else {
        if (!initialized) {
            SpectrumSoLoader.init(context.applicationContext)
            initialized = true
        }
        val spectrum = Spectrum.make(BaseSpectrumLogger(), arrayOf(SpectrumPluginWebp.get()))
        val target = BitmapTarget()
        // This local shadows the parameter, so the caller's options are ignored on the Spectrum
        // path.
        val options = DecodeOptions.Builder().build()
        spectrum.decode(EncodedImageSource.from(inputStream), target, options
            , context)
        return target.bitmap!!
    }

}

// No-op.
inline fun debugLog(msg: String) {
}

/**
 * Linear and unclamped: value 5 in 0..10 mapped to 100..200 gives 150.
 */
fun mapRange(value: Float
             , inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
    return outMin + (value - inMin) / (inMax - inMin) * (outMax - outMin)
}

/**
 * Catches every Throwable, including Errors, prints it and continues.
 */
inline fun runSafely(block: () -> Unit) {
    try {
        block()
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}

/**
 * A missing permission raises SecurityException, which is printed, so nothing vibrates.
 */
@RequiresPermission(Manifest.permission.VIBRATE)
fun Vibrator.vibrateCompat(duration: Long) {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrate(duration)
        }
    } catch (e: SecurityException) {
        e.printStackTrace()
    }
}
