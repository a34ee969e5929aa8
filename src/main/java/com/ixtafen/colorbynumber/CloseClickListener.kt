/*
 * Runs the given callback on each click, whatever view was clicked.
 */
package com.ixtafen.colorbynumber

import android.view.View

class CloseClickListener(private val action: () -> Unit): View.OnClickListener {
    override fun onClick(v: View?) {
        action()
    }
}
