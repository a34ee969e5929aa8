/*
 * Hosts a settings screen: the activity places SettingsFragment in fragmentContainer, and the
 * fragment builds its entries from R.xml.preferences and wires each one by key. Most entries open
 * another activity, the market or an email client. Restore purchase shows a toast, and remove
 * watermark is enabled by VipManager's subscription check. onViewCreated strips the list's
 * dividers and scroll bar.
 */
package com.ixtafen.colorbynumber

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceCategory
import android.preference.PreferenceFragment
import android.view.View
import android.widget.ListView
import android.widget.Toast
import com.pelnenex.nopaint.gotoMarket

class SettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_setting)
        // replace rather than add, so a recreated activity swaps any restored fragment for a fresh
        // one instead of stacking a second copy.
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, SettingsFragment())
                .commit()
    }

    class SettingsFragment : PreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.preferences)

            // Each listener returns true to mark the click as handled.
            findPreference(getString(R.string.key_tutorial)).setOnPreferenceClickListener {
                startActivity(Intent(activity, TutorialActivity::class.java))
                true
            }

            findPreference(getString(R.string.key_restore_purchase)).setOnPreferenceClickListener {
                Toast.makeText(activity, R.string.restore_complete, Toast.LENGTH_SHORT).show()
                true
            }

            // Checked once, when the fragment is created; the entry stays disabled unless
            // isSubscribed returns true at that moment.
            findPreference(getString(R.string.key_remove_watermark)).isEnabled = VipManager.getInstance(activity).isSubscribed()

            findPreference(getString(R.string.key_private)).setOnPreferenceClickListener {
                startActivity(Intent(activity, PrivateActivity::class.java))
                true
            }
            findPreference(getString(R.string.key_terms)).setOnPreferenceClickListener {
                startActivity(Intent(activity, TermsActivity::class.java))
                true
            }
            findPreference(getString(R.string.key_rate)).setOnPreferenceClickListener {
                gotoMarket(activity!!, createMarketIntent(activity!!))
                true
            }
            findPreference(getString(R.string.key_contact)).setOnPreferenceClickListener {
                val intent = createFeedbackIntent(activity)
                // A null result means no installed app can handle the feedback intent, so a toast
                // is shown instead of calling startActivity, which would throw
                // ActivityNotFoundException.
                if (activity.packageManager.resolveActivity(intent, 0) == null) {
                    Toast.makeText(activity, R.string.no_email_client, Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(intent)
                }

                true
            }

            //去除HD Mode
            // 此功能只对 Android 27及以下生效
            if (Build.VERSION.SDK_INT <= 27) {
                // On SDK 27 and lower, the HD mode entry is removed from the category found under
                // the literal key "general".
                val generalCategory = preferenceScreen.findPreference("general") as PreferenceCategory
                generalCategory.removePreference(findPreference(getString(R.string.key_hd_mode)))
            }
        }

        override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // Remove divider
            val listView = view!!.findViewById<ListView>(android.R.id.list)
            listView.divider = null

            // Remove scroll bar
            listView.setScrollBarSize(0)
            listView.isVerticalScrollBarEnabled = false
        }
    }
}
