package com.ixtafen.colorbynumber

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.facebook.drawee.view.SimpleDraweeView
import com.ixtafen.colorbynumber.data.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.TimeUnit

/**
 * The start: plays the host's part. Starts the stand-in servers, launches the manifest's launcher
 * activity, follows the app to the main screen and writes a screenshot of each screen to
 * target/screens/. Run alone with `mvn -B test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {

    companion object {
        /** Before the application starts, so that its SDK start already reads the stand-in config server. */
        @BeforeClass @JvmStatic
        fun servers() = Host.startServers()
    }

    @Test
    fun startsAndReachesTheMainScreen() {
        val context = Host.context
        val launcher = context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName), 0).single()
        val splashClass = Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity::class.java)
        val splash = Robolectric.buildActivity(splashClass, Intent().setClassName(context, launcher.activityInfo.name)).setup().get()
        Host.screenshot(splash, "1-splash")

        // First run: the catalog is downloaded, then the 3.6 s timer starts the main screen.
        assertTrue(Host.waitFor(30) { shadowOf(splash).peekNextStartedActivity() != null })
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(AppDatabase.getInstance(context).workDao().getAll().isNotEmpty())

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The catalog's thumbnails load through Fresco in the background, then fade in.
        Host.waitFor(30) { pictures(main.window.decorView).all { it.hierarchy.hasImage() } }
        // The first draw starts the images' fade-in, which runs on the main looper's clock.
        Host.screenshot(main, "2-main")
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        Host.screenshot(main, "2-main")
    }

    private fun pictures(view: View): List<SimpleDraweeView> = when (view) {
        is SimpleDraweeView -> if (view.isShown) listOf(view) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { pictures(view.getChildAt(it)) }
        else -> emptyList()
    }
}
