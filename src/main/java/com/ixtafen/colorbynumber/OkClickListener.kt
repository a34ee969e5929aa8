/*
 * Calls the given callback on every click, whatever view was clicked.
 */
package com.ixtafen.colorbynumber

import android.view.View

class OkClickListener(private val action: () -> Unit): View.OnClickListener {
    override fun onClick(v: View?) {
        action()
    }
}
