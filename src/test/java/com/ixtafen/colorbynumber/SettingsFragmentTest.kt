/*
 * Exercises the settings tab of the main screen and the older preference screen under Robolectric.
 * The tests check that each control writes the shared default preferences, that premium controls
 * send unpaid users to the subscribe screen, and that choices survive a new main screen.
 * settingsTab builds the main activity, switches tabs and clears recorded starts and dialogs, so
 * each later read of started() or the latest dialog reflects only what the test does next.
 * Subscription state is written beforehand through PurchaseTest.recorded, and both screens are
 * checked against the same preferences.
 */
package com.ixtafen.colorbynumber

import android.app.Application
import android.os.Looper
import android.preference.PreferenceFragment
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixtafen.colorbynumber.data.AppDatabase
import com.ixtafen.colorbynumber.data.newWork
import com.ixtafen.colorbynumber.data.workDataDir
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat

/** The settings tab of the main screen and the preference screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    @Before
    fun setUp() = MainActivityTest.online()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private val app get() = Host.context as Application
    /**
     * Returns and removes the next recorded start; it is null when nothing was started, so a
     * missing start fails at component!!.
     */
    private fun started() = shadowOf(app).nextStartedActivity
    private fun key(id: Int) = Host.context.getString(id)
    private val defaults get() = AppUtil.getDefaultPrefs(Host.context)

    /** Starts the main screen and opens its settings tab. */
    private fun settingsTab(): View {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.setting
        idle()
        // Starts and dialogs from opening the main screen are cleared so later checks see only the
        // tab's own.
        shadowOf(app).clearNextStartedActivities()
        ShadowDialog.reset()
        // requireView throws if the fragment has no view yet; the idle above lets the tab switch
        // finish.
        return main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.requireView()
    }

    @Test
    fun settingsTabControlsTakeEffectAndAreKeptAfterARestart() {
        val work = newWork().apply { name = "mine"; configUri = "zip:/mine.csv" }
        // A work with a zip config and a file in the data folder gives clear cache both a database
        // row and a file to reset.
        work.id = AppDatabase.getInstance(app).workDao().insert(work)
        File(workDataDir(app), "mine").writeText("zip")
        var v = settingsTab()
        fun <T : View> find(id: Int) = v.findViewById<T>(id)

        // Not subscribed: the high size and the watermark switch open the subscribe page instead.
        find<RadioButton>(R.id.low).performClick()
        // The low size stores 640 in the default preferences.
        assertEquals(640, defaults.getInt(key(R.string.key_export_size), 0))
        // A touch-down is sent rather than a click; unpaid, it opens the subscribe screen while
        // the group stays on low.
        find<View>(R.id.high).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(SubscribeActivity::class.java.name, started().component!!.className)
        assertEquals(R.id.low, find<RadioGroup>(R.id.exportGroup).checkedRadioButtonId)
        find<Switch>(R.id.removeWatermark).isChecked = true
        // The switch turns itself back off and no watermark key is written, so an unpaid user
        // cannot keep it on.
        assertFalse(find<Switch>(R.id.removeWatermark).isChecked)
        assertEquals(SubscribeActivity::class.java.name, started().component!!.className)
        assertFalse(defaults.contains(key(R.string.key_remove_watermark)))
        find<Switch>(R.id.slideColor).performClick()
        find<Switch>(R.id.vibrate).performClick()
        assertFalse(defaults.getBoolean(key(R.string.key_slide_color), true))
        assertFalse(defaults.getBoolean(key(R.string.key_vibration), true))
        find<EditText>(R.id.customText).setText("Ann")
        assertEquals("Ann", find<TextView>(R.id.sampleText).text.toString())
        // Custom text goes to the app preferences, not the defaults, and the sample follows it as
        // it is typed.
        assertEquals("Ann", AppUtil.getPrefs(app).getString(key(R.string.key_custom_text), null))

        // Remove-ads progress (online "removead" 1, 30 to pay, nothing paid yet).
        assertEquals(View.VISIBLE, find<View>(R.id.viewAnimator).visibility)
        // Only digits and slashes are kept, so the check holds whatever words surround the count:
        // 0 paid of 30.
        assertEquals("0/30", find<TextView>(R.id.removeAdPrice).text.toString().filter { it.isDigit() || it == '/' })

        // The entries that open screens, pages and dialogs.
        val opened = listOf(R.id.tutorial, R.id.policy, R.id.terms, R.id.renew, R.id.rate).map {
            // Each entry is clicked and the looper idled before the start is read, so posted
            // starts are included.
            find<View>(it).performClick(); idle(); started()
        }
        assertEquals(listOf(TutorialActivity::class.java.name, PrivateActivity::class.java.name, TermsActivity::class.java.name,
            SubscribeActivity::class.java.name), opened.take(4).map { it.component!!.className })
        // The fifth entry, rate, starts a market URI instead of an app screen.
        assertEquals("market", opened[4].data!!.scheme)
        find<View>(R.id.restore).performClick()
        assertEquals(key(R.string.restore_complete), ShadowToast.getTextOfLatestToast())
        for (id in listOf(R.id.rights, R.id.about)) {
            find<View>(id).performClick()
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            // Each dialog is dismissed so the next getLatestDialog check sees the new one.
            ShadowDialog.getLatestDialog().dismiss()
        }
        // The about dialog, shown last, is the latest alert; its message starts with the version
        // 1.0 and a newline.
        assertTrue("About shows the version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("1.0\n"))
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(R.id.about, R.id.leisure, R.id.feedback).map { find<View>(it).visibility })

        // Clear cache resets the downloaded works to their server address and deletes the files.
        find<View>(R.id.clearCache).performClick()
        val progress = ShadowDialog.getLatestDialog()
        // Clearing runs behind a progress dialog; the test waits for it to hide before checking
        // the toast, file and database.
        assertTrue(Host.waitFor(10) { !progress.isShowing })
        assertEquals(key(R.string.clear_complete), ShadowToast.getTextOfLatestToast())
        assertFalse(File(app.filesDir, "data/mine").exists())
        // The row's zip address is rewritten to an http one, and the file is gone.
        assertTrue(AppDatabase.getInstance(app).workDao().findByNameNoLimit("mine").single().configUri!!.startsWith("http"))

        // A restart keeps every choice.
        v = settingsTab()
        assertTrue(find<RadioButton>(R.id.low).isChecked)
        assertFalse(find<Switch>(R.id.slideColor).isChecked)
        assertFalse(find<Switch>(R.id.vibrate).isChecked)
        assertEquals("Ann", find<EditText>(R.id.customText).text.toString())
    }

    @Test
    fun subscriberGetsThePremiumSettingsAndTheMembershipDates() {
        // A week bought on 24 December 2030 ends on the 31st, which lies in the next year's first week.
        PurchaseTest.recorded("weekly", 0, SimpleDateFormat("yyyy-MM-dd").parse("2030-12-24")!!.time)
        val v = settingsTab()
        // With a subscription the overlay and export lock are hidden, so the switch and the high
        // size take effect directly.
        assertEquals(View.GONE, v.findViewById<View>(R.id.clickOverlay).visibility)
        assertEquals(View.GONE, v.findViewById<View>(R.id.exportLock).visibility)
        v.findViewById<Switch>(R.id.removeWatermark).isChecked = true
        assertTrue(defaults.getBoolean(key(R.string.key_remove_watermark), false))
        v.findViewById<RadioButton>(R.id.high).performClick()
        // High stores 2048, against 640 for low.
        assertEquals(2048, defaults.getInt(key(R.string.key_export_size), 0))
        // The first membership label is the one shown for a weekly plan.
        assertEquals(app.resources.getStringArray(R.array.membership)[0], v.findViewById<TextView>(R.id.membership).text.toString())
        assertTrue(v.findViewById<TextView>(R.id.expireDate).text.endsWith("2030-12-31"))
    }

    @Test
    fun preferenceScreenEntriesWorkAndShareTheSettingsStore() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val fragment = activity.fragmentManager.findFragmentById(R.id.fragmentContainer) as PreferenceFragment
        // Calls the preference's click listener directly; an unknown key gives a null preference,
        // which would throw here.
        fun click(keyId: Int) = fragment.findPreference(key(keyId)).let { it.onPreferenceClickListener.onPreferenceClick(it) }
        // Without a subscription the watermark preference is disabled.
        assertFalse("the watermark needs a subscription", fragment.findPreference(key(R.string.key_remove_watermark)).isEnabled)
        assertEquals(listOf(TutorialActivity::class.java.name, PrivateActivity::class.java.name, TermsActivity::class.java.name),
            listOf(R.string.key_tutorial, R.string.key_private, R.string.key_terms).map { click(it); started().component!!.className })
        click(R.string.key_rate)
        assertEquals("market", started().data!!.scheme)
        click(R.string.key_restore_purchase)
        assertEquals(key(R.string.restore_complete), ShadowToast.getTextOfLatestToast())
        click(R.string.key_contact)
        // Contact shows the no-email toast because no mail app resolves under Robolectric.
        assertEquals(key(R.string.no_email_client), ShadowToast.getTextOfLatestToast())

        // Switching vibration off here shows it off in the settings tab too.
        val list = fragment.view!!.findViewById<ListView>(android.R.id.list)
        // Finds the list row whose preference key is the vibration key; first throws if none
        // matches.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? android.preference.Preference)?.key == key(R.string.key_vibration) }
        list.performItemClick(null, position, 0)
        assertFalse(defaults.getBoolean(key(R.string.key_vibration), true))
        // A new settings tab reads the same default preferences, so its switch is off.
        assertFalse(settingsTab().findViewById<Switch>(R.id.vibrate).isChecked)
    }
}
