package com.ixtafen.colorbynumber

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.InputStream

// The top-level forms of AppUtil's helpers, as the code calls them.

/** Appended to thumbnail addresses; the served thumbnails need none. */
const val imageSuffix = ""

fun getPrefs(context: Context) = AppUtil.getPrefs(context)
fun getDefaultPrefs(context: Context?) = AppUtil.getDefaultPrefs(context)
fun logVerbose(msg: String) = AppUtil.logVerbose(msg)
fun logTrace(msg: String) = AppUtil.logTrace(msg)
fun loadImage(view: ImageView, uri: Uri?) = AppUtil.loadImage(view, uri)
fun createMarketIntent(context: Context) = AppUtil.createMarketIntent(context)
fun createFeedbackIntent(context: Context) = AppUtil.createFeedbackIntent(context)
fun String.localize() = AppUtil.localize(this)
fun String?.toImageUri() = AppUtil.toImageUri(this)
fun String?.resolveUri() = AppUtil.toImageUri(this)
fun String.toUri(file: Boolean = false) = AppUtil.toUri(this, file)
fun openStream(uri: Uri, context: Context) = AppUtil.openStream(uri, context)
@JvmName("openStreamOf")
fun Uri.openStream(context: Context) = AppUtil.openStream(this, context)
/** Decoder of hidden data: decodes nothing, hands the stream on unchanged (see AppUtil.decodeStream). */
fun InputStream.decryptStream() = AppUtil.decodeStream(this)
/** Decoder of hidden data: decodes nothing, hands the bytes on unchanged. */
fun ByteArray.decrypt() = this
fun InputStream.toCompatStream() = AppUtil.toIndexStream(this)
fun setLastId(id: Long) { AppUtil.lastId = id }

/**
 * Runs block, which shows a rewarded video, then reports the reward: ACTION_AD_REWARD with the
 * work to unlock (setLastId) as EXTRA_WORK_ID. The ad stand-in has no reward callback, so a video
 * it shows counts as watched to its end; the report is posted so that a setLastId in block counts,
 * and the id is used once.
 */
fun runAfterAd(block: () -> Unit) {
    block()
    AppUtil.runAsync {
        val workId = AppUtil.lastId
        AppUtil.lastId = -1L
        LocalBroadcastManager.getInstance(App.instance)
            .sendBroadcast(Intent("ACTION_AD_REWARD").putExtra("EXTRA_WORK_ID", workId))
    }
}
