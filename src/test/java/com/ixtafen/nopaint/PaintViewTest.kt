package com.ixtafen.nopaint

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixtafen.colorbynumber.ColorActivity
import com.ixtafen.colorbynumber.Host
import com.ixtafen.colorbynumber.R
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.newWork
import com.ixtafen.server.ContentServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Colouring a sample work (stubs/content/cat.zip) in ColorActivity, which sets up PaintView and
 * ColorView. The cat's numbers: 1 = background 1020; 2 = three regions 2127, 322E, 4335
 * (0xFFB74D); 3 = the eyes 543C, 6543; 4 = the nose 764A. Points are the config's anchors.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaintViewTest {

    private val dao get() = AppDatabase.getInstance(Host.context).workDao()

    private fun open(id: Long): ColorActivity {
        val intent = Intent(Host.context, ColorActivity::class.java).putExtra("EXTRA_ID", id)
        val activity = Robolectric.buildActivity(ColorActivity::class.java, intent).setup().get()
        assertTrue(Host.waitFor(30) { paintView(activity).inited })
        Host.waitFor(2) { false }
        return activity
    }

    private fun newCat(): Long {
        Host.startServers()
        Host.registerMedia()
        return dao.insert(newWork().apply {
            name = "cat"
            configUri = System.getProperty(ContentServer.PROPERTY) + "cat.zip"
        })
    }

    private fun paintView(a: ColorActivity) = a.findViewById<PaintView>(R.id.colorView)
    private fun colorView(a: ColorActivity) = a.findViewById<ColorView>(R.id._colorView)
    private fun pixel(a: ColorActivity, x: Int, y: Int) = paintView(a).getPaintBitmap().getPixel(x, y)
    private fun doneShown(a: ColorActivity) =
        a.findViewById<View>(R.id.doneContainer).findViewById<View>(R.id.done).visibility == View.VISIBLE

    /** Sends a touch at index point (x, y), mapped through the view's matrix. */
    private fun touch(a: ColorActivity, action: Int, x: Float, y: Float, down: Long) {
        val p = floatArrayOf(x, y).also { colorView(a).imageMatrix.mapPoints(it) }
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0)
        colorView(a).dispatchTouchEvent(e)
        e.recycle()
    }

    private fun tap(a: ColorActivity, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        touch(a, MotionEvent.ACTION_DOWN, x, y, down)
        touch(a, MotionEvent.ACTION_UP, x, y, down)
        Host.waitFor(1) { false }
    }

    /** Job 11: choose a number, tap and long-press-drag to fill, next colour, progress, completion, saved. */
    @Test
    fun colouringAWork() {
        val id = newCat()
        var a = open(id)
        val white = pixel(a, 87, 27)
        // Number 1 is chosen: a region of number 2 fills nothing.
        tap(a, 87f, 27f)
        assertEquals(white, pixel(a, 87, 27))
        assertEquals(0, paintView(a).fillCount)
        // Choosing number 2 in the palette, then tapping its three regions, fills them.
        a.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        tap(a, 87f, 27f)
        assertEquals(0xffffb74d.toInt(), pixel(a, 87, 27))
        assertEquals("14%", a.findViewById<TextView>(R.id.percent).text.toString())
        tap(a, 39f, 27f)
        tap(a, 63f, 44f)
        assertEquals(3, paintView(a).fillCount)
        // The colour is done: the palette moves on to number 3, the eyes.
        assertEquals(2, a.circleAdapter!!.selectedPosition)
        // Long press on one eye, drag over the head (number 2, filled) to the other eye.
        val down = SystemClock.uptimeMillis()
        touch(a, MotionEvent.ACTION_DOWN, 47f, 60f, down)
        Host.waitFor(1) { false }
        for (x in 50..79 step 3) touch(a, MotionEvent.ACTION_MOVE, x.toFloat(), 60f, down)
        touch(a, MotionEvent.ACTION_UP, 79f, 60f, down)
        Host.waitFor(1) { false }
        assertEquals(0xff4e342e.toInt(), pixel(a, 79, 60))
        assertEquals(5, paintView(a).fillCount)
        assertEquals(3, a.circleAdapter!!.selectedPosition)
        assertEquals(listOf(0x212700, 0x322e00, 0x433500, 0x543c00, 0x654300), paintView(a).operateOrder)
        assertTrue(!doneShown(a))

        // Back saves; reopening shows the same regions filled, and no done button yet.
        a.onBackPressed()
        assertTrue(Host.waitFor(20) { a.isFinishing })
        assertEquals("2127,322e,4335,543c,6543", dao.findById(id).operateOrder)
        a = open(id)
        assertEquals(5, paintView(a).fillCount)
        assertEquals(0xffffb74d.toInt(), pixel(a, 39, 27))
        assertEquals(0xff4e342e.toInt(), pixel(a, 47, 60))
        assertTrue(!doneShown(a))

        // Finishing the last colours completes the work. Without the fill animation a tap fills at
        // once and the palette moves on; pulse mode without acceleration on fill fills the rest.
        colorView(a).animateFill = false
        a.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        tap(a, 63f, 84f)
        assertEquals(0xfff48fb1.toInt(), pixel(a, 63, 84))
        assertEquals(0, a.circleAdapter!!.selectedPosition)
        ColorView::class.java.getDeclaredField("hardwareAccelOnFill").apply { isAccessible = true }.setBoolean(colorView(a), false)
        paintView(a).autoFill()
        assertTrue(Host.waitFor(5) { paintView(a).fillCount == 7 })
        paintView(a).autoFill()
        assertTrue(doneShown(a))
    }
}
