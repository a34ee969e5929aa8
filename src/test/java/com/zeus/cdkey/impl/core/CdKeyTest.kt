/*
 * Exercises CD key redemption against RedeemServer, whose request counter shows how many redeem
 * calls reached it. Host's servers start before each test, and the channel system property is
 * cleared after each one. The UI tests open the redeem dialog either from MainActivity's settings
 * tab or as a CdKeyDialog on a bare activity, type a code, and wait out the background thread
 * named zeus-cdkey before checking the shake animation, toasts and listener calls. The last test
 * feeds reserved keys straight into RedeemCallback and reads the flags that land in the zeus_cache
 * preferences.
 */
package com.zeus.cdkey.impl.core

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixtafen.colorbynumber.AdPurchaseStore
import com.ixtafen.colorbynumber.Host
import com.ixtafen.colorbynumber.MainActivity
import com.ixtafen.colorbynumber.R
import com.zeus.cdkey.api.OnUseCdKeyListener
import com.zeus.cdkey.impl.core.ui.CdKeyDialog
import com.zeus.core.impl.ZeusSDK
import com.zeus.core.impl.base.net.RequestCallback
import com.zeus.server.RedeemServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 8 and 21: redeeming CD keys against the stand-in server, which refuses every code. */
@RunWith(RobolectricTestRunner::class)
class CdKeyTest {

    @Before
    fun servers() = Host.startServers()

    @After
    fun channel() {
        // A test may set the channel through this system property; clearing it here keeps that
        // value from reaching later tests.
        System.clearProperty("zeus.channel")
    }

    /**
     * Read fresh on each access, so taking it before and after a click gives the number of
     * requests that click sent.
     */
    private val requests get() = RedeemServer.getRequestCount()

    /** Waits for the redeem thread, then runs the main looper's due tasks one at a time until [done] (no frame gets to end the shake). */
    private fun afterRedeem(done: () -> Boolean): Boolean {
        // Waits up to 10 s while any live thread is named zeus-cdkey, then steps the looper until
        // done holds or no task is due, and returns the final value of done.
        val end = System.currentTimeMillis() + 10000
        while (Thread.getAllStackTraces().keys.any { it.isAlive && it.name == "zeus-cdkey" } && System.currentTimeMillis() < end) Thread.sleep(20)
        val looper = shadowOf(Looper.getMainLooper())
        // Checking done before each single task stops the stepping right after the task that
        // starts the animation.
        while (!done() && !looper.isIdle) looper.runOneTask()
        return done()
    }

    @Test
    fun settingsTabRedeemIsRefusedWithShakeAndHelpShowsChannelText() {
        // The channel is set before MainActivity is built, so the help dialog opened at the end
        // shows text for this channel.
        System.setProperty("zeus.channel", "vivo")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)!!.selectedItemId = R.id.setting
        Host.waitFor(1) { false }
        main.findViewById<View>(R.id.cdk)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialog.findViewById<EditText>(R.id.input)!!
        val before = requests

        // Blank: refused at once, before any request.
        input.setText("  ")
        // A value of only spaces counts as blank: the click starts the shake, and the request
        // count does not change.
        dialog.findViewById<View>(R.id.button)!!.performClick()
        assertNotNull(input.animation)
        assertEquals(before, requests)

        // Clearing the earlier shake first means the next check can only pass on a new animation.
        input.clearAnimation()
        // The padded code is sent: exactly one request goes out, the dialog stays open, and no
        // subscription is granted.
        input.setText(" ABCD-1234 ")
        dialog.findViewById<View>(R.id.button)!!.performClick()
        assertTrue(afterRedeem { input.animation != null })
        assertEquals(before + 1, requests)
        assertTrue(dialog.isShowing)
        assertFalse(AdPurchaseStore.getInstance(main).isSubscribed())

        dialog.findViewById<View>(R.id.qa)!!.performClick()
        val help = ShadowDialog.getLatestDialog()
        assertTrue(help.isShowing)
        // The help dialog's first answer carries the text chosen for the channel set at the start
        // of the test.
        assertTrue(help.findViewById<TextView>(R.id.a1)!!.text.contains("往下翻-热门礼包"))
    }

    @Test
    fun sdkDialogSendsOneRequestAtATimeAndClearsPendingOnRefusal() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val heard = mutableListOf<String>()
        val dialog = CdKeyDialog(activity, object : OnUseCdKeyListener {
            override fun onSuccess(productId: String) { heard += "granted $productId" }
            override fun onFailed(code: Int, msg: String) { heard += msg }
        }).apply { show() }
        val input = dialog.findViewById<EditText>(R.id.input)!!
        val button = dialog.findViewById<View>(R.id.button)!!
        val before = requests

        // With the input empty, a toast appears and no request is sent.
        button.performClick()
        assertEquals("请输入兑换码", ShadowToast.getTextOfLatestToast())
        assertEquals(before, requests)

        input.setText("ABCD-1234")
        // Two taps in a row send only one request, because a redeem is already pending when the
        // second tap arrives. The listener then hears the refusal message exactly once.
        button.performClick()
        button.performClick()
        assertTrue(Host.waitFor(10) { ShadowToast.getTextOfLatestToast() == "Invalid code" })
        assertEquals(before + 1, requests)
        assertTrue(dialog.isShowing)
        assertEquals("the opener hears the refusal", listOf("Invalid code"), heard)

        // The refusal cleared the pending flag: the next tap is sent.
        button.performClick()
        // A third tap after the refusal raises the count to two.
        assertTrue(Host.waitFor(10) { requests == before + 2 })

        dialog.findViewById<View>(R.id.qa)!!.performClick()
        val help: Dialog = ShadowDialog.getLatestDialog()
        // The help dialog is a separate dialog from the redeem dialog, and its own button closes
        // it.
        assertTrue(help !== dialog && help.isShowing)
        help.findViewById<View>(R.id.button)!!.performClick()
        assertFalse(help.isShowing)
    }

    @Test
    fun reservedKeysSwitchDebugFeaturesAndGrantNothing() {
        val results = mutableListOf<String>()
        val delegate = object : RequestCallback {
            override fun onSuccess(result: String) { results += "granted $result" }
            override fun onFailed(stateCode: Int, msg: String) { results += "failed $stateCode" }
        }
        // open_all, user_id, Test_area_1234 and test_mode each report failure -1 and set cache
        // values or a toast. Test_area_ with nothing after it, and "3", are passed on as grants.
        // Test_area_1234 stores 1234 as core_test_area, and user_id shows the SDK's user id as a
        // toast.
        for (key in listOf("open_all", "user_id", "Test_area_1234", "test_mode", "Test_area_", "3")) {
            RedeemCallback(delegate).onSuccess(key)
        }
        assertEquals(listOf("failed -1", "failed -1", "failed -1", "failed -1", "granted Test_area_", "granted 3"), results)
        val cache = Host.context.getSharedPreferences("zeus_cache", Context.MODE_PRIVATE)
        assertTrue(cache.getBoolean("core_open_all", false))
        assertTrue(cache.getBoolean("core_test_mode", false))
        assertEquals("1234", cache.getString("core_test_area", null))
        assertEquals(ZeusSDK.getInstance().userId.toString(), ShadowToast.getTextOfLatestToast())
    }
}
