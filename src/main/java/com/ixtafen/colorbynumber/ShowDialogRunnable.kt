/*
 * Shows the given dialog when run, so showing it can be posted to a Handler.
 */
package com.ixtafen.colorbynumber

import androidx.appcompat.app.AlertDialog

class ShowDialogRunnable(private val dialog: AlertDialog): Runnable {
    override fun run() {
        dialog.show()
    }
}
