/*
 * Returns true for every key event, so a dialog using it consumes all keys, Back included.
 */
package com.ixtafen.colorbynumber

import android.content.DialogInterface
import android.view.KeyEvent

object KeyBlockListener: DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }
}
