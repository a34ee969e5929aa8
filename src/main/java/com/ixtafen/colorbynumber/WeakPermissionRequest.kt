/*
 * Lets the rationale dialog ask again for the save-to-gallery permission without keeping the
 * activity from being garbage-collected.
 */
package com.ixtafen.colorbynumber

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

internal class WeakPermissionRequest(target: ShareActivity) : PermissionRequest {
    private val weakTarget: WeakReference<ShareActivity> = WeakReference(target)
    override fun proceed() {
        val target = weakTarget.get() ?: return
        // Uses the save request code, so the result reaches the save branch of
        // handlePermissionsResult; does nothing if the activity is gone.
        ActivityCompat.requestPermissions(target, savePermissionsArray, requestSave)
    }

    // declined at the rationale: shows the denied prompt
    override fun cancel() {
        weakTarget.get()?.showPermissionRationale()
    }
}
