package com.ixtafen.colorbynumber

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixtafen.server.ContentServer
import com.zeus.server.ConfigServer
import com.zeus.server.RedeemServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/** The host's part that Robolectric leaves to the tests: the stand-in servers, media and screenshots. */
object Host {

    /** Starts the three stand-in servers on loopback once and points the code's addresses at them. */
    fun startServers() {
        if (System.getProperty(ContentServer.PROPERTY)?.startsWith("http://127.") == true) return
        System.setProperty(ContentServer.PROPERTY, ContentServer.start())
        System.setProperty("zeus.config.url", ConfigServer.start())
        System.setProperty("zeus.cdkey.url", RedeemServer.start())
    }

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Robolectric's MediaPlayer plays only registered sources: every source (the ten background sounds) is. */
    fun registerMedia() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /** Runs the main looper and lets background threads work until [done] holds or [seconds] pass. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    fun screenshot(activity: Activity, name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
