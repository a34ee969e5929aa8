/*
 * Shows the privacy policy by loading a bundled HTML asset into the layout's web view when the
 * activity is created.
 */
package com.ixtafen.colorbynumber

import android.os.Bundle
import kotlinx.android.synthetic.main.activity_private.*

class PrivateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_private)

        webView.loadUrl("file:///android_asset/html/privacypolicy.html")
    }
}
