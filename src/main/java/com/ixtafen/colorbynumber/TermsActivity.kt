/*
 * Shows the terms of service by loading a bundled HTML asset into the layout's WebView on
 * creation.
 */
package com.ixtafen.colorbynumber

import android.os.Bundle
import android.webkit.WebView

class TermsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)
        findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/html/termsofservice.html")
    }
}
