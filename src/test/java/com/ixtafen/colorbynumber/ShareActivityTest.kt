/*
 * Tests the share screen reached after colouring the sample fish. The tests cover its animated
 * preview, JPEG and MP4 export handed to the share chooser, saving to the gallery with the storage
 * permission, the watermark choices and the recommended works. Set-up rebuilds singletons, starts
 * the local servers, syncs the catalogue and waits for the fish. colourAndFinish then taps the
 * fish's background region, presses done and follows the colour screen's recorded starts to the
 * share screen. Every built activity is held in screens and destroyed in reverse in tearDown, and
 * bitmaps are checked by sampling pixels with near, which allows each colour channel some error.
 */
package com.ixtafen.colorbynumber

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.nopaint.ColorView
import com.ixtafen.nopaint.PaintView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** The share screen as a new user reaches it: the sample fish synced, its background filled, done pressed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareActivityTest {
    private val app get() = Host.context as Application
    private val dao get() = AppDatabase.getInstance(app).workDao()
    /**
     * Each built controller is added here so tearDown can pause, stop and destroy it, newest
     * first.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * Colour expected at pixel (794, 1014) of an export when the stock watermark is drawn.
     */
    private val watermark = 0xCFD8DC
    /**
     * Colour expected at the same pixel when a subscriber's custom text is drawn instead.
     */
    private val customTextBackground = 0xFFF3C4

    @Before
    fun setUp() {
        DataTestSupport.freshSingletons()
        // The purchase singleton and the colour screen's static lastLaunchTime are reset so each
        // test starts unpaid and the fish can be opened at once.
        AdPurchaseStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ColorActivity::class.java.getDeclaredField("lastLaunchTime").apply { isAccessible = true }.setLong(null, 0)
        // Runs main-looper work due within the next two seconds of emulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Host.startServers()
        Host.registerMedia()
        val latch = CountDownLatch(1)
        // The latch drops to 0 when fetching ends; the wait also needs the fish in the database,
        // since a finished fetch alone does not prove it arrived.
        ContentSyncReceiver.getInstance(app).fetchData(latch)
        assertTrue(Host.waitFor(30) { latch.count == 0L && dao.getAll().any { it.name == "fish" } })
        // A device has a share sheet; Robolectric resolves nothing by itself.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } })
    }

    @After
    fun tearDown() = screens.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().also { screens += it }.get()

    /** Opens the fish from a screen, fills number 1 (its background) and presses done. */
    private fun colourAndFinish(): ShareActivity {
        val home = Robolectric.buildActivity(android.app.Activity::class.java).setup().also { screens += it }.get()
        ColorActivity.openWorkItem(home, dao.getAll().first { it.name == "fish" })
        val color = open(ColorActivity::class.java, shadowOf(home).nextStartedActivity)
        val paint = color.findViewById<PaintView>(R.id.colorView)
        assertTrue(Host.waitFor(30) { paint.inited && color.circleAdapter != null && color.loadThread == null })
        val view = color.findViewById<ColorView>(R.id._colorView)
        // (22, 103) is a point in the fish image's own coordinates; mapping it through the image
        // matrix gives where it sits in the view.
        val p = floatArrayOf(22f, 103f).also { view.imageMatrix.mapPoints(it) }
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0))
        // A down and an up 50 ms apart at the same point make a tap on that region.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0))
        // A condition that is never true just waits out the full period, giving the fill time to
        // finish.
        Host.waitFor(2) { false }
        color.findViewById<View>(R.id.doneContainer).findViewById<View>(R.id.done).performClick()
        // The first colouring also starts the tutorial; the share screen comes once the work is saved.
        var next: Intent? = null
        assertTrue(Host.waitFor(20) {
            // Starts before the share screen, such as the tutorial, are skipped; the wait lasts
            // until saving starts ShareActivity.
            next = generateSequence { shadowOf(color).nextStartedActivity }.firstOrNull { it.component?.className == ShareActivity::class.java.name }
            next != null
        })
        return open(ShareActivity::class.java, next!!)
    }

    private fun reopen(share: ShareActivity): ShareActivity {
        // Starts a new share screen for the same work id, so it reads purchase and preference
        // state afresh.
        ShareActivity.start(share, share.intent.getLongExtra("EXTRA_ID", 0))
        return open(ShareActivity::class.java, shadowOf(share).nextStartedActivity)
    }

    /** Presses [button], then [format] in the picture/video dialog. */
    private fun press(share: ShareActivity, button: Int, format: Int) {
        share.findViewById<View>(button).performClick()
        // The format buttons belong to the dialog the first button shows, so they are found
        // through the latest dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(format).performClick()
    }

    /** The file the chooser hands on: ShareActivity names it in the content URI and keeps it in the cache (tmp) folder. */
    private fun sharedFile(share: ShareActivity, type: String): File {
        var started: Intent? = null
        assertTrue(Host.waitFor(60) {
            // Export runs in the background, so this polls until a chooser start appears, skipping
            // other starts.
            started = generateSequence { shadowOf(share).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            started != null
        })
        val chooser = started!!
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(type, send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://${share.getString(R.string.authorities)}/share", uri.toString().substringBeforeLast('/'))
        return File(System.getProperty("java.io.tmpdir"), uri.lastPathSegment!!)
    }

    private fun exported(share: ShareActivity): Bitmap {
        press(share, R.id.share, R.id.picture)
        val bytes = sharedFile(share, "image/jpeg").readBytes()
        // Whole file: JPEG end marker.
        assertEquals(listOf(0xFF, 0xD9), bytes.takeLast(2).map { it.toInt() and 0xFF })
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    private fun near(expected: Int, actual: Int) = listOf(16, 8, 0).all {
        // Compares the red, green and blue bytes (shifts 16, 8 and 0) and accepts each differing
        // by at most 12; alpha is ignored. For 0x4FC3F7 against 0x4AC0FF the differences are 5, 3
        // and 8, so the colours are near.
        Math.abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) <= 12
    }

    /** The view drawn over a white window, as the screen shows it. */
    private fun drawn(v: View) = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also {
        // Erased to white first so see-through parts read as the window behind them.
        it.eraseColor(Color.WHITE)
        v.draw(Canvas(it))
    }

    /** Robolectric draws nothing by itself: the preview starts once the screen has drawn it. */
    private fun shown(share: ShareActivity) {
        drawn(share.findViewById(R.id.im))
        // The loading view hides once the preview is ready.
        assertTrue(Host.waitFor(20) { share.findViewById<View>(R.id.loading).visibility == View.GONE })
    }

    private fun galleryFiles() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        app.getString(R.string.app_name)).listFiles().orEmpty().toList()

    @Test
    fun colouredWorkIsPreviewedExportedSharedSavedAndLeftForHome() {
        val share = colourAndFinish()
        val im = share.findViewById<View>(R.id.im)
        shown(share)
        // The preview is an Animatable background, which must be running before frames are
        // sampled.
        assertTrue(Host.waitFor(10) { (im.background as Animatable).isRunning })
        // The preview paints the filled background in, holds it, and starts again from white.
        val backgroundShown = { drawn(im).let { near(0x4FC3F7, it.getPixel(it.width * 18 / 100, it.height * 81 / 100)) } }
        assertTrue(Host.waitFor(10) { backgroundShown() })
        assertTrue(Host.waitFor(10) { !backgroundShown() })
        assertEquals(View.VISIBLE, share.findViewById<View>(R.id.mayLike).visibility)

        val jpeg = exported(share)
        // The export is 1024 pixels wide, so the pixel positions below are in that space.
        assertEquals(1024, jpeg.width)
        assertTrue(near(0x4FC3F7, jpeg.getPixel(180, 828)))       // the filled background
        assertTrue(near(0xFFFFFF, jpeg.getPixel(520, 504)))       // the fish, not filled yet
        assertTrue(near(watermark, jpeg.getPixel(794, 1014)))     // bottom right

        // Granted before saving, so the save goes through without a permission prompt.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        press(share, R.id.gallery, R.id.picture)
        Host.waitFor(5) { galleryFiles().isNotEmpty() }
        assertEquals(listOf("jpg"), galleryFiles().map { it.extension })
        assertEquals("Saved to gallery", ShadowToast.getTextOfLatestToast())
        // The saved file is announced with a media-scanner broadcast.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })

        share.findViewById<View>(R.id.home).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(share).nextStartedActivity.component!!.className)
    }

    /** Robolectric encodes video only through an encoder the host registers: one that copies its input. */
    private fun addVideoEncoder() = ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(2_000_000, 2_000_000,
        object : ShadowMediaCodec.CodecConfig.Codec {
            // Copying each input buffer to the output passes frames through unchanged; 2,000,000
            // is given as both bitrate values.
            override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
        }))

    @Test
    fun videoExportWritesAnMp4ThatIsShared() {
        addVideoEncoder()
        val share = colourAndFinish()
        press(share, R.id.share, R.id.video)
        val mp4 = sharedFile(share, "video/mp4")
        // Robolectric's muxer stores the encoded samples without the MP4 boxes.
        assertTrue(mp4.length() > 0)
        // Once sharing has started, no dialog is left showing.
        assertNull(ShadowDialog.getLatestDialog().takeIf { it.isShowing })
    }

    /** A picture or video whose building failed (the work's zip was away) is built again on the next tap. */
    @Test
    fun aFailedExportIsBuiltAgainOnTheNextTap() {
        addVideoEncoder()
        val share = colourAndFinish()
        val zip = File(File(app.filesDir, "data"), "fish")
        val aside = File(zip.path + ".aside")
        // Moving the work's zip out of filesDir/data makes both builds fail; each loop pass waits
        // until its dialog closes.
        assertTrue(zip.renameTo(aside))
        for (format in listOf(R.id.picture, R.id.video)) {
            press(share, R.id.share, format)
            assertTrue(Host.waitFor(20) { !ShadowDialog.getLatestDialog().isShowing })
        }
        // With the zip back, a new tap must build again rather than reuse the failed result.
        assertTrue(aside.renameTo(zip))
        assertEquals(1024, exported(share).width)
        press(share, R.id.share, R.id.video)
        assertTrue(sharedFile(share, "video/mp4").length() > 0)
    }

    @Test
    fun watermarkIsStockForEveryoneCustomTextForSubscribersAndOffWhenRemoved() {
        val share = colourAndFinish()
        // Custom text is set, but only subscribers get it, so the stock watermark still shows.
        AppUtil.getPrefs(app).edit().putString(app.getString(R.string.key_custom_text), "Mine").apply()
        assertTrue(near(watermark, exported(share).getPixel(794, 1014)))

        // Subscribed, and the share screen reopened, so the custom text replaces the watermark.
        AdPurchaseStore.getInstance(app).setSubscribed(true)
        assertTrue(near(customTextBackground, exported(reopen(share)).getPixel(794, 1014)))

        AppUtil.getDefaultPrefs(app).edit().putBoolean(app.getString(R.string.key_remove_watermark), true).apply()
        val plain = exported(reopen(share)).getPixel(794, 1014)
        // With remove watermark on, the pixel matches neither colour.
        assertFalse(near(watermark, plain) || near(customTextBackground, plain))
    }

    @Test
    fun galleryAsksForStorageAndSavesOnlyOnceGranted() {
        val share = colourAndFinish()
        press(share, R.id.gallery, R.id.picture)
        assertTrue(Host.waitFor(20) { shadowOf(share).lastRequestedPermission != null })
        val asked = shadowOf(share).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())

        // The denial is delivered by hand; the screen then shows the permission reason once and
        // saves nothing.
        share.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        val prompt = ArrayList<View>().also { share.window.decorView.findViewsWithText(it, share.getString(R.string.permission_reason), View.FIND_VIEWS_WITH_TEXT) }
        assertEquals(1, prompt.size)
        assertTrue(galleryFiles().isEmpty())

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // Granting and delivering the result again saves exactly one picture.
        share.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, galleryFiles().size)
    }

    @Test
    fun recommendationsOpenFreeWorksOrSubscribeAndMoreOpensTheList() {
        // accessFlag 1 on shell makes it locked: it shows badge1, and tapping it while unpaid
        // opens the subscribe screen.
        dao.update(dao.getAll().first { it.name == "shell" }.apply { accessFlag = 1 })
        val share = colourAndFinish()
        shown(share)
        assertTrue(Host.waitFor(20) { share.findViewById<View>(R.id.im1).visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, share.findViewById<View>(R.id.badge1).visibility)
        share.findViewById<View>(R.id.im1).performClick()
        assertEquals(SubscribeActivity::class.java.name, shadowOf(share).nextStartedActivity.component!!.className)

        // Once subscribed, the reopened screen shows no badge and opens shell itself.
        AdPurchaseStore.getInstance(app).setSubscribed(true)
        val again = reopen(share).also { shown(it) }
        assertTrue(Host.waitFor(20) { again.findViewById<View>(R.id.im1).visibility == View.VISIBLE })
        assertEquals(View.GONE, again.findViewById<View>(R.id.badge1).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        again.findViewById<View>(R.id.im1).performClick()
        val opened = shadowOf(again).nextStartedActivity
        assertEquals(ColorActivity::class.java.name, opened.component!!.className)
        // The started intent carries shell's id as EXTRA_ID, or -1 if the extra is absent.
        assertEquals(dao.getAll().first { it.name == "shell" }.id, opened.getLongExtra("EXTRA_ID", -1))

        again.findViewById<View>(R.id.more).performClick()
        assertEquals(MoreActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
