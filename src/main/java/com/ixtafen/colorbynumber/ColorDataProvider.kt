/*
 * Supplies a paint view's ExtendedColorSource with the current work's data and the user's
 * settings. Outline, index, optional color and lookup data are opened from the work's URIs through
 * the loader's context, and the index and lookup data pass through decryption. Fill, vibration,
 * texture and tint values come from default preferences. Every getter reads afresh on each access,
 * so each stream getter opens a new stream that its caller owns.
 */
package com.ixtafen.colorbynumber

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import com.ixtafen.nopaint.ExtendedColorSource
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min

internal class ColorDataProvider(
    private val activity: ColorActivity,
    private val loader: WorkPictureLoader,
    private val changeColors: Map<Int, Int>,
) : ExtendedColorSource {

    override val outlineStream: InputStream
        get() = loader.work.artUri!!.toUri().openStream(loader.context)

    override val isAutoFill: Boolean
        get() = loader.work.fixMinRadius == true

    override val indexStream: InputStream
        get() = loader.work.indexUri!!.toUri().openStream(loader.context).decryptStream().toCompatStream()

    override val colorStream: InputStream?
        get() = loader.work.colorUri?.toUri()?.openStream(loader.context)

    override val lookupStream: InputStream
        get() {
            // Below Lollipop the whole config is copied into memory and decrypted as one byte
            // array; newer versions decrypt while streaming.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ByteArrayOutputStream().apply {
                    loader.work.configUri!!.toUri().openStream(loader.context).use { it.copyTo(this) }
                }.toByteArray().decrypt().inputStream()
            } else {
                loader.work.configUri!!.toUri().openStream(loader.context).decryptStream()
            }
        }

    override val operateOrder: List<Int>
        get() = if (loader.work.operateOrder.isNullOrEmpty()) {
            emptyList()
        } else {
            // Each comma-separated entry gets "00" appended and is parsed as hex, e.g. "1a"
            // becomes "1a00", which is 6656.
            loader.work.operateOrder!!.split(",").map {
                "${it}00".toInt(16)
            }
        }

    override val colorMap: Map<Int, Int>
        get() = changeColors

    override val previewStream: InputStream?
        get() = null

    override val isFillEnabled: Boolean
        get() = getDefaultPrefs(loader.context).getBoolean(loader.context.getString(R.string.key_slide_color), true)

    override fun getTexture(): Bitmap {
        // The stored index is zero-based while drawable names start at 1, so index 0 loads
        // texture_1.
        val i = getDefaultPrefs(loader.context).getInt(loader.context.getString(R.string.key_texture_index), 0)
        return BitmapFactory.decodeResource(loader.context.resources,
            loader.context.resources.getIdentifier("texture_${i + 1}", "drawable", loader.context.packageName)
        )
    }

    override val isVibrationEnabled: Boolean
        get() = getDefaultPrefs(loader.context).getBoolean(loader.context.getString(R.string.key_vibration), true)

    override val tintColor: Int
        get() {
            val i = getDefaultPrefs(loader.context).getInt(loader.context.getString(R.string.key_color_index), 0)
            return Color.parseColor(loader.context.resources.getStringArray(R.array.tintColors)[i])
        }

    override val maxImageSize: Int?
        get() {
            val max = max(loader.context.resources.displayMetrics.widthPixels, loader.context.resources.displayMetrics.heightPixels)
            // E.g. on a low-memory 1080x1920 screen the larger side 1920 halves to 960 and is
            // capped at 720; otherwise screens whose larger side is at most 1024 use 640 and
            // larger ones use the interface default.
            return if (AppUtil.isLowMemory(activity)) {
                min(720, max/2)
            } else {
                if (max <= 1024) 640 else super.maxImageSize
            }
        }
}
