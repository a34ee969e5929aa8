package kotlinx.android.synthetic.main.activity_private

import android.app.Activity
import android.webkit.WebView
import com.ixtafen.colorbynumber.R

// Views of layout activity_private, looked up by id.
val Activity.webView: WebView get() = findViewById(R.id.webView)
