package com.ixtafen.colorbynumber

import android.app.Activity
import android.graphics.drawable.AnimationDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.Work
import com.ixtafen.colorbynumber.data.workDataDir
import com.ixtafen.nopaint.ColorView
import com.ixtafen.nopaint.PaintView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The colouring screen: opening a catalog work (job 10), colouring and saving it (11), its tools (12). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ColorActivityTest {

    private val dao get() = AppDatabase.getInstance(Host.context).workDao()
    private val host: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** The catalog as a first sync from the content stand-in leaves it in the database. */
    private fun syncedWork(name: String): Work {
        DataTestSupport.freshSingletons()
        ColorActivity::class.java.getDeclaredField("lastLaunchTime").apply { isAccessible = true }.setLong(null, 0L)
        Host.startServers()
        Host.registerMedia()
        val latch = CountDownLatch(1)
        ContentSyncReceiver.getInstance(Host.context).fetchData(latch)
        assertTrue(latch.await(30, TimeUnit.SECONDS))
        assertTrue(Host.waitFor(20) { dao.findByName(name) != null })
        return dao.findByName(name)!!
    }

    /** Opens [work] as the catalog's tap does and waits until its board is set up. */
    private fun open(work: Work): ActivityController<ColorActivity> {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)) // openWorkItem ignores taps within 1.2 s of the last
        ColorActivity.openWorkItem(host, work)
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(ColorActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(ColorActivity::class.java, intent).setup()
        val activity = controller.get()
        assertTrue(Host.waitFor(30) { activity.findViewById<PaintView>(R.id.colorView).inited && activity.loadThread == null })
        Host.waitFor(1) { false }
        return controller
    }

    private val Activity.percent get() = findViewById<TextView>(R.id.percent).text.toString()
    private val Activity.paint get() = findViewById<PaintView>(R.id.colorView)
    private val Activity.numbers get() = findViewById<RecyclerView>(R.id.recyclerView)

    /** Touches the board at a point of the index image (the csv's x, y): a tap, or a long press dragged over [to]. */
    private fun touch(activity: Activity, x: Float, y: Float, vararg to: Pair<Float, Float>) {
        val view = activity.findViewById<ColorView>(R.id._colorView)
        fun at(x: Float, y: Float) = floatArrayOf(x, y).also { view.imageMatrix.mapPoints(it) }
        val t = SystemClock.uptimeMillis()
        val p = at(x, y)
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0))
        if (to.isNotEmpty()) Host.waitFor(1) { false }
        to.forEach { (tx, ty) ->
            val q = at(tx, ty)
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, q[0], q[1], 0))
        }
        val e = if (to.isEmpty()) p else at(to.last().first, to.last().second)
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis() + 20, MotionEvent.ACTION_UP, e[0], e[1], 0))
        Host.waitFor(1) { false }
    }

    private fun selectNumber(activity: Activity, n: Int) {
        activity.numbers.findViewHolderForAdapterPosition(n - 1)!!.itemView.performClick()
        Host.waitFor(1) { false }
    }

    @Test
    fun opensACatalogWorkFromItsZip() {
        // A later cycle's copy, named "fish^1", has an address of its own.
        val work = syncedWork("fish").apply { name = "fish^1"; configUri = ContentSyncReceiver.getConfigUrl(this) }
        dao.update(work)
        assertTrue(work.configUri!!.startsWith("http"))
        // A broken cached zip fails the load and is dropped, so the next open fetches it again.
        val cached = File(workDataDir(Host.context), "fish").apply { writeText("broken") }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        ColorActivity.openWorkItem(host, work)
        val failed = Robolectric.buildActivity(ColorActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        assertTrue(Host.waitFor(30) { failed.isFinishing })
        assertFalse(cached.exists())
        val activity = open(work).get()

        // The zip was fetched, cached, and the work's paths now point into it.
        val saved = dao.findById(work.id!!)
        assertEquals(listOf("zip:/fish.csv", "zip:/fish.svg", "zip:/fish.webp"), listOf(saved.configUri, saved.artUri, saved.indexUri))
        assertTrue(Host.context.filesDir.walk().any { it.name == "fish" && it.isFile })
        // Outline and index loaded: four colours numbered 1 to 4, nothing filled yet.
        assertEquals(4, activity.numbers.adapter!!.itemCount)
        assertEquals("1", activity.numbers.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.text).text)
        assertEquals(6, activity.findViewById<ColorView>(R.id._colorView).lookupInfos.size)
        assertEquals("0%", activity.percent)
        Host.screenshot(activity, "color-open")
    }

    @Test
    fun coloursSavesReopensAndFinishes() {
        val work = syncedWork("fish")
        val controller = open(work)
        val activity = controller.get()
        // Number 1 is the water: a tap on the fish (number 3) fills nothing, a tap on the water fills it.
        touch(activity, 65f, 63f)
        assertEquals(0, activity.paint.fillCount)
        touch(activity, 22f, 103f)
        assertEquals(1, activity.paint.fillCount)
        assertEquals("16%", activity.percent)
        // Its last region filled, the bar moved on to number 2: a long press dragged fills both bubbles.
        assertEquals(1, activity.circleAdapter!!.selectedPosition)
        touch(activity, 99f, 16f, 60f to 18f, 23f to 21f)
        assertEquals(3, activity.paint.fillCount)
        assertEquals("50%", activity.percent)

        // Back saves the progress; reopening shows it again, the wave at the same level as the percentage.
        activity.onBackPressed()
        assertTrue(Host.waitFor(10) { activity.isFinishing })
        controller.pause().stop().destroy()
        val saved = dao.findById(work.id!!)
        assertEquals("1020,2127,322e", saved.operateOrder)
        assertTrue(File(saved.snapshotPath!!).length() > 0)
        val again = open(saved).get()
        assertEquals(3, again.paint.fillCount)
        assertEquals("50%", again.percent)
        assertEquals(0.5f, again.findViewById<WaveView>(R.id.waveView).waterLevelRatio, 0.01f)

        // The rest: the fish (3), then its eye (4). Complete: celebration, done button, share.
        selectNumber(again, 3)
        touch(again, 65f, 63f); touch(again, 109f, 62f)
        selectNumber(again, 4)
        touch(again, 43f, 57f)
        Host.waitFor(2) { false }
        assertEquals(6, again.paint.fillCount)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.animationView).visibility)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.cheerAnimationView).visibility)
        val done = again.findViewById<View>(R.id.doneContainer).findViewById<View>(R.id.done)
        assertEquals(View.VISIBLE, done.visibility)
        Host.screenshot(again, "color-done")
        done.performClick()
        assertTrue(Host.waitFor(10) { shadowOf(again).nextStartedActivity?.component?.className == ShareActivity::class.java.name })
        assertEquals(6, dao.findById(work.id!!).operateOrder!!.split(",").size)
    }

    @Test
    fun toolsWork() {
        val work = syncedWork("fish")
        AppUtil.getPrefs(Host.context).edit().putInt("hints", 0).commit()
        val activity = open(work).get()
        val hintCount = activity.findViewById<TextView>(R.id.hintCount)
        val hint = activity.findViewById<View>(R.id.hint)
        // Out of hints, the hint button offers packs: unpaid, nothing is added; a pack bought adds its hints.
        assertEquals("0", hintCount.text.toString())
        hint.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.price1)!!.performClick()
        assertEquals("0", hintCount.text.toString())
        BillingClient.grantPurchaseForTest(BillingClient.SkuType.INAPP, "6")
        try {
            hint.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.price1)!!.performClick()
        } finally {
            BillingClient.clearPurchasesForTest()
        }
        assertEquals("10", hintCount.text.toString())
        // A hint shows a region of the chosen number and spends one; the ad hint's video gives two.
        hint.performClick()
        assertEquals("9", hintCount.text.toString())
        activity.findViewById<View>(R.id.adHint).performClick()
        Host.waitFor(2) { false }
        assertEquals("11", hintCount.text.toString())

        // Fit screen: off until the fitted board settles.
        val fit = activity.findViewById<View>(R.id.fitScreen)
        fit.performClick()
        assertFalse(fit.isEnabled)

        // Palette: locked while paid tools are on, so its dialog offers a video; watched, the palette opens
        // and recolours the chosen number.
        activity.findViewById<View>(R.id.palette).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.watch_ad)!!.performClick()
        Host.waitFor(2) { false }
        assertEquals(1, dao.findById(work.id!!).unlockFlags and 1)
        activity.findViewById<View>(R.id.palette).performClick()
        Host.waitFor(1) { false }
        val palette = activity.findViewById<RecyclerView>(R.id.paletteContainer)
        assertEquals(View.VISIBLE, palette.visibility)
        palette.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        val adapter = activity.circleAdapter!!
        assertEquals(adapter.getColorAt(0), adapter.changeColors[adapter.defaultColors[0]])

        // Sound: a free piece plays as background music and the choice is kept.
        activity.findViewById<View>(R.id.sound).performClick()
        Host.waitFor(1) { false }
        val sounds = ShadowDialog.getLatestDialog() as AlertDialog
        sounds.findViewById<RecyclerView>(R.id.recyclerView)!!.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertTrue(activity.findViewById<View>(R.id.sound).isSelected)
        assertTrue(ColorActivity.getPlayer(activity)!!.isPlaying)
        // A locked piece plays only as a sample: picking the free one again plays that one.
        sounds.findViewById<RecyclerView>(R.id.recyclerView)!!.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        sounds.findViewById<RecyclerView>(R.id.recyclerView)!!.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertTrue(ColorActivity.getPlayer(activity)!!.isPlaying)
        sounds.findViewById<View>(R.id.ok)!!.performClick()
        Host.waitFor(1) { false }
        assertEquals(2, AppUtil.getDefaultPrefs(activity).getInt(activity.getString(R.string.key_sound_index), 0))

        // Textures: the dialog shows its sample; for a non-subscriber a texture leads to the subscription page.
        activity.findViewById<View>(R.id.hatching).performClick()
        Host.waitFor(1) { false }
        val textures = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull((textures.findViewById<android.widget.ImageView>(R.id.preview))!!.drawable)
        textures.findViewById<RecyclerView>(R.id.textureContainer)!!.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        Host.waitFor(1) { false }
        assertEquals(SubscribeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        Host.screenshot(activity, "color-tools")
    }

    @Test
    fun busyEndsOnLiftAndLoadingSpinsWhenShown() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        val calls = mutableListOf<Boolean>()
        val layout = InterceptConstraintLayout(activity, Robolectric.buildAttributeSet().build()).apply {
            setCallback(object : InterceptConstraintLayout.InterceptCallback {
                override fun onOutsideTouch() {}
                override fun onBusyChanged(busy: Boolean) { calls.add(busy) }
            })
            setIntercept(true)
        }
        activity.setContentView(layout)
        Host.waitFor(1) { false }
        // While intercepting (as when loading), lifting the finger still ends the busy state.
        val t = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50f, 50f, 0))
        assertEquals(listOf(true, false), calls)
        // A loading view shown in a window that already has focus spins.
        val loading = LoadingView(activity, null).apply { setImageResource(android.R.drawable.ic_popup_sync); visibility = View.GONE }
        layout.addView(loading)
        loading.visibility = View.VISIBLE
        assertTrue((loading.drawable as AnimationDrawable).isRunning)
    }
}
