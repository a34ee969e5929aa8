package com.ixtafen.colorbynumber

import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * Closes the given dialog on any click. The view is ignored.
 */
internal class DismissDialogClickListener4(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
