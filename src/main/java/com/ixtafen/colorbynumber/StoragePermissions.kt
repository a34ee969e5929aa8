/*
 * Gates sharing and saving to the gallery behind WRITE_EXTERNAL_STORAGE. Each entry point runs its
 * action at once when granted. Otherwise it shows a rationale dialog or requests the permission
 * with its own request code. handlePermissionsResult then routes the result by that code.
 */
package com.ixtafen.colorbynumber

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils
import share.social.media.SocialMedia

private const val REQUEST_SHARE = 0
private const val REQUEST_SAVE_GALLERY = 1

private val PERMISSION_SHARE = arrayOf(WRITE_EXTERNAL_STORAGE)
private val PERMISSION_SAVE_GALLERY = arrayOf(WRITE_EXTERNAL_STORAGE)

/**
 * Holds the share request, with its SocialMedia, between asking and the result; one at a time, so
 * a newer share request replaces it.
 */
private var pendingRequest: GrantableRequest? = null

/**
 * Read-only views of the private constants for WeakPermissionRequest.
 */
val sharePermissionsArray get() = PERMISSION_SHARE
val savePermissionsArray get() = PERMISSION_SAVE_GALLERY
val requestShare get() = REQUEST_SHARE
val requestSave get() = REQUEST_SAVE_GALLERY

fun generateVideoWithPermissionCheck(activity: ShareActivity, socialMedia: SocialMedia) = with(activity) {
    if(PermissionUtils.hasSelfPermissions(this, *PERMISSION_SHARE)){
        generateVideo(socialMedia)
    }else{
        pendingRequest = ShareActivityPermissionRequest(this, socialMedia)
        if(PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SHARE)){
            pendingRequest?.also { showRationaleDialog(it) }
        }else{
            ActivityCompat.requestPermissions(this, PERMISSION_SHARE, REQUEST_SHARE)
        }
    }
}

fun handlePermissionsResult(activity: ShareActivity, requestCode: Int, grantResults: IntArray) = with(activity) {
    if(requestCode == REQUEST_SAVE_GALLERY){
        // On denial with no rationale to show (the user chose not to be asked again), the user is
        // sent to settings instead.
        if (PermissionUtils.verifyPermissions(*grantResults)) {
            saveToGallery()
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SAVE_GALLERY)) {
            showSettingsSnackbar()
        } else {
            showPermissionRationale()
        }
    }else if(requestCode == REQUEST_SHARE){
        if (PermissionUtils.verifyPermissions(*grantResults)) {
            // The stored request, not saveToGallery-style direct calls, resumes sharing, since it
            // carries the chosen SocialMedia.
            pendingRequest?.grant()
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SHARE)) {
            showSettingsSnackbar()
        } else {
            showPermissionRationale()
        }
        // Cleared after any share result so a stale request cannot be granted later; unknown codes
        // are ignored.
        pendingRequest = null
    }
}

fun saveToGalleryWithPermissionCheck(activity: ShareActivity) = with(activity) {
    if(PermissionUtils.hasSelfPermissions(this, *PERMISSION_SAVE_GALLERY)){
        saveToGallery()
    }else if(PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SAVE_GALLERY)){
        // Saving keeps no pending state; the weak request re-asks with the save code.
        showRationaleDialog(WeakPermissionRequest(this))
    }else{
        ActivityCompat.requestPermissions(this, PERMISSION_SAVE_GALLERY, REQUEST_SAVE_GALLERY)
    }
}
