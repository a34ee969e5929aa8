/*
 * Base activity that forwards each Android lifecycle callback it overrides to
 * ZeusPlatform.Lifecycle, usually before calling super. Subclasses are told apart by their runtime
 * simple class name. Resume and stop are forwarded only for the listed names. SDK and ad teardown
 * runs only for MainActivity, and only MainActivity starts a pay-order query on resume.
 */
package com.pelnenex.nopaint

import android.content.Intent
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import com.applovin.sdk.AppLovinSdk
import com.zeus.ads.api.ZeusAds
import com.zeus.core.api.ZeusPlatform

open class BasicActivity : AppCompatActivity() {
    /**
     * Matched against the runtime subclass's simple name, so renaming a subclass takes it out of
     * these checks.
     */
    private val activityNames = arrayOf(
        "MainActivity",
        "ThemeActivity",
        "ColorActivity"
    )
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ZeusPlatform.Lifecycle.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        ZeusPlatform.Lifecycle.onConfigurationChanged(newConfig)
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        // Only the MainActivity subclass tears down the platform and ads; destroying any other
        // screen skips both calls.
        if (javaClass.simpleName == "MainActivity"){
            ZeusPlatform.Lifecycle.onDestroy()
            ZeusAds.getInstance().destroy()
        }
        super.onDestroy()
    }

    override fun onNewIntent(newIntent: Intent) {
        ZeusPlatform.Lifecycle.onNewIntent(newIntent)
        super.onNewIntent(newIntent)
    }

    override fun onPause() {
        ZeusPlatform.Lifecycle.onPause()
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Unlike the other callbacks, super runs before the SDK is notified here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        ZeusPlatform.Lifecycle.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onRestart() {
        ZeusPlatform.Lifecycle.onRestart()
        super.onRestart()
    }

    /**
     * This flag belongs to each instance, so a recreated MainActivity starts with it true and
     * queries again.
     */
    private var payQueryPending = true
    override fun onResume() {
        if (javaClass.simpleName in activityNames) {
            ZeusPlatform.Lifecycle.onResume()
        }
        super.onResume()
        if (javaClass.simpleName == "MainActivity") {
            // MainActivity must implement OrderGrantCallback, or this cast throws
            // ClassCastException on every resume.
            val grantCallback = this as OrderGrantCallback
            // Pay orders are queried only once per activity instance, and not in debug mode
            if (!AppLovinSdk.getDebug() && payQueryPending) {
                // Cleared before the query starts, so a resume that comes before the result
                // arrives does not send a second query.
                payQueryPending = false
                val queryPayCallback = PayQueryListener(grantCallback)
                ZeusPlatform.getInstance().queryPayOrderInfo(queryPayCallback)
            }
        }
    }

    override fun onStart() {
        ZeusPlatform.Lifecycle.onStart()
        super.onStart()
    }

    override fun onStop() {
        if (javaClass.simpleName in activityNames) {
            ZeusPlatform.Lifecycle.onStop()
        }
        super.onStop()
    }
}
