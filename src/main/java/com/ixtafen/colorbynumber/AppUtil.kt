package com.ixtafen.colorbynumber

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import androidx.core.util.AtomicFile
import android.util.Log
import android.widget.ImageView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.ixtafen.colorbynumber.data.Work
import com.ixtafen.colorbynumber.data.workDataDir
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipFile

/**
 * The app's helper: preferences, one-shot flags, logging, threads, network, images, the language
 * file, URIs and streams, intents, files and memory. PrefsUtils, ItemUtils and the top-level
 * helpers below are the same helper.
 */
object AppUtil {
    private const val TAG = "ColorByNumber"
    private val mainHandler = Handler(Looper.getMainLooper())

    // Preferences
    fun getPrefs(context: Context): SharedPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE)

    /** The preference screen's store (SettingActivity, SettingsFragment). */
    fun getDefaultPrefs(context: Context?): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context!!)

    fun putBoolean(context: Context, key: String, value: Boolean) = getPrefs(context).edit().putBoolean(key, value).apply()

    fun putFlag(context: Context, key: String) = putBoolean(context, key, true)

    /** Runs block once: when the stored value (unset counts as the opposite) is not yet value. */
    fun putBooleanAndRun(context: Context, key: String, value: Boolean, block: () -> Unit) {
        if (getPrefs(context).getBoolean(key, !value) != value) {
            putBoolean(context, key, value)
            block()
        }
    }

    /** Runs block the first time key is met, and never again on this install. */
    fun runFirstTime(context: Context, key: String, block: () -> Unit) = putBooleanAndRun(context, key, true, block)

    // Flags held for this process. Each is set on one screen and read (then cleared) on another.
    private var showRate = false          // ColorActivity -> MainActivity rate dialog
    private var showBuyNoAds = false      // ColorActivity -> MainActivity buy-no-ads dialog
    private var showGift = false          // ColorActivity -> MainActivity gift offer
    private var showLimit = false         // ColorActivity -> MainActivity limited offer
    private var pendingInterstitial = false
    private var freshInstall = false
    private var firstRun = true
    private var homeRefreshPending = false
    private var themeRefreshPending = false
    private var interstitialInterval = 0L
    private var currentActivity: WeakReference<Activity>? = null

    fun setShowRate(value: Boolean) { showRate = value }
    fun isShowRate() = showRate
    fun setShowBuyNoAds(value: Boolean) { showBuyNoAds = value }
    fun isShowBuyNoAds() = showBuyNoAds
    fun setShowGift(value: Boolean) { showGift = value }
    fun isShowGift() = showGift
    fun setShowLimit(value: Boolean) { showLimit = value }
    fun isShowLimit() = showLimit
    fun setPendingInterstitial(value: Boolean) { pendingInterstitial = value }
    fun isPendingInterstitial() = pendingInterstitial
    fun isFreshInstall() = freshInstall
    fun setFreshInstall(value: Boolean) { freshInstall = value }
    fun isFirstRun() = firstRun
    fun setFirstRun(value: Boolean) { firstRun = value }
    fun isHomeRefreshPending() = homeRefreshPending
    fun setHomeRefreshPending(value: Boolean) { homeRefreshPending = value }
    fun isThemeRefreshPending() = themeRefreshPending
    fun setThemeRefreshPending(value: Boolean) { themeRefreshPending = value }

    /** Seconds between two interstitials (online parameter "interstitial_ad"). */
    fun getInterstitialInterval() = interstitialInterval
    fun setInterstitialInterval(seconds: Long) { interstitialInterval = seconds }

    fun getCurrentActivity(): Activity? = currentActivity?.get()
    fun setCurrentActivity(activity: Activity?) { currentActivity = activity?.let { WeakReference(it) } }

    /** The name of the last work opened from the gallery list (its cached picture is refreshed). */
    var lastWorkName = ""
    /** The work a rewarded ad unlocks; sent with ACTION_AD_REWARD as EXTRA_WORK_ID. */
    var lastId = -1L

    // Logging
    fun logVerbose(msg: String) { Log.v(TAG, msg) }
    fun logError(msg: String) { Log.e(TAG, msg) }
    fun logTrace(msg: String) { Log.d(TAG, msg) }
    fun logWorkName(name: String) { Log.i(TAG, "work $name") }

    // Threads
    /** Posts block to the main thread, to run after the current work there. */
    fun runAsync(block: () -> Unit) { mainHandler.post(block) }

    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /** Runs block at once; a failure is logged, not thrown. */
    fun runAction(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Log.w(TAG, e)
        }
    }

    // Network
    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }

    // Images
    fun loadImage(view: ImageView, uri: Uri?) {
        if (view is SimpleDraweeView) {
            view.controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setOldController(view.controller)
                .build()
        } else {
            view.setImageURI(uri)
        }
    }

    /** A full address is used as it is; a bare path names an asset. */
    fun toImageUri(uri: String?): Uri? = when {
        uri.isNullOrEmpty() -> null
        uri.contains(":") -> Uri.parse(uri)
        else -> Uri.parse("asset:///" + uri.trimStart('/'))
    }

    // Localisation from the language file (lang.json: {"<name>": {"<language>": "<text>", ...}, ...})
    private var langJson: JSONObject? = null

    fun setLangJson(json: JSONObject) { langJson = json }

    /** The name in the device language, or the name itself when the file has none. */
    fun localize(name: String?): String {
        val text = name ?: return ""
        val entry = langJson?.optJSONObject(text) ?: return text
        val locale = Locale.getDefault()
        return entry.optString(locale.language + "_" + locale.country, null)
            ?: entry.optString(locale.language, null)
            ?: text
    }

    // URIs and streams
    fun parseUri(uri: String): Uri = Uri.parse(uri)

    /** A string as a Uri; with file, a path as a file Uri. */
    fun toUri(uri: String, file: Boolean = false): Uri = if (file) Uri.fromFile(File(uri)) else Uri.parse(uri)

    /**
     * Opens http(s), asset ("asset:///path"), file, content and "zip:/<entry>" addresses. A zip
     * entry is read from the work's downloaded zip in workDataDir, named after the entry up to its
     * first dot without "-color" ("zip:/abc-color.webp" reads entry abc-color.webp of file abc).
     */
    fun openStream(uri: Uri, context: Context): InputStream = when (uri.scheme) {
        "http", "https" -> URL(uri.toString()).openStream()
        "asset" -> context.assets.open(uri.path!!.trimStart('/'))
        "zip" -> {
            val entryName = uri.path!!.trimStart('/')
            val key = entryName.substring(0, entryName.indexOf(".")).replace("-color", "")
            val zip = ZipFile(File(workDataDir(context), key))
            val entry = zip.getEntry(entryName) ?: run { zip.close(); throw java.io.FileNotFoundException(uri.toString()) }
            object : java.io.FilterInputStream(zip.getInputStream(entry)) {
                override fun close() {
                    super.close()
                    zip.close()
                }
            }
        }
        "file", null -> FileInputStream(uri.path!!)
        else -> context.contentResolver.openInputStream(uri)!!
    }

    /**
     * Decoder of the catalog's hidden data: it decodes nothing and hands the stream on unchanged
     * (the content stand-in serves the data plain).
     */
    fun decodeStream(input: InputStream): InputStream = input

    /** The index picture as the engine reads it: the same bytes, buffered. */
    fun toIndexStream(input: InputStream): InputStream = BufferedInputStream(input)

    // Intents
    fun createMarketIntent(context: Context): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))

    fun createFeedbackIntent(context: Context): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_email)))
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))

    // Files
    /** A new picture or video file in the public Pictures folder, named after the time. */
    @Suppress("DEPRECATION")
    fun createImageFile(context: Context, extension: String): File {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name))
        if (!dir.exists() && !dir.mkdirs()) throw java.io.IOException("cannot create $dir")
        return File(dir, SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + extension)
    }

    /** Writes the file whole or not at all. */
    fun writeFile(file: AtomicFile, block: (FileOutputStream) -> Unit) {
        val out = file.startWrite()
        try {
            block(out)
            file.finishWrite(out)
        } catch (e: Exception) {
            file.failWrite(out)
            throw e
        }
    }

    // Memory
    fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return info
    }

    fun isLowMemory(context: Context): Boolean =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice || getMemoryInfo(context).lowMemory

    fun isFinishOrDestroyed(activity: Activity) = activity.isFinishing || activity.isDestroyed

    // Lists
    /** Milliseconds to the next day on the server's clock (negative before the first sync). */
    fun getNextDayTime() = ContentSyncReceiver.getNextDayDelay()

    /** A filler cell that keeps a two-column grid even carries no name. */
    fun isPaddingItem(work: Work, position: Int) = work.name.isEmpty()
}

typealias PrefsUtils = AppUtil
typealias ItemUtils = AppUtil
