/*
 * Dialog button handler that ends the whole process with exit status 1 when pressed.
 */
package com.ixtafen.colorbynumber

import android.content.DialogInterface

object ExitOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        System.exit(1)
    }
}
