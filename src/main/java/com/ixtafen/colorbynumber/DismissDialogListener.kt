/*
 * Dismisses the dialog it was built with whenever its view is clicked.
 */
package com.ixtafen.colorbynumber

import android.view.View
import androidx.appcompat.app.AlertDialog

class DismissDialogListener(private val dialog: AlertDialog): View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
