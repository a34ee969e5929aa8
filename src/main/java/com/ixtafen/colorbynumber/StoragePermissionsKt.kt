package com.ixtafen.colorbynumber

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils
import share.social.media.SocialMedia

/**
 * Request code for the share flow. onRequestPermissionsResult routes on it, so it must differ from
 * REQUEST_SAVE_GALLERY.
 */
private const val sharePermissions = 0
private const val REQUEST_SAVE_GALLERY = 1

private val savePermissions = arrayOf(WRITE_EXTERNAL_STORAGE)
private val savePermissions2 = arrayOf(WRITE_EXTERNAL_STORAGE)

/**
 * Holds the share request between asking and the result. It is cleared after any share result, so
 * only one can be pending at a time.
 */
private var pendingRequest: GrantableRequest? = null

val sharePermissionsArray get() = savePermissions
val savePermissionsArray get() = savePermissions2
val requestShare get() = sharePermissions
val requestSave get() = REQUEST_SAVE_GALLERY

fun generateVideoWithPermissionCheck(activity: ShareActivity, socialMedia: SocialMedia) = with(activity) {
    if(PermissionUtils.hasSelfPermissions(this, *savePermissions)){
        generateVideo(socialMedia)
    }else{
        // Stored before asking so the result callback can grant it and run generateVideo with this
        // same socialMedia.
        pendingRequest = ShareActivityPermissionRequest(this, socialMedia)
        if(PermissionUtils.shouldShowRequestPermissionRationale(this, *savePermissions)){
            pendingRequest?.also { showRationaleDialog(it) }
        }else{
            ActivityCompat.requestPermissions(this, savePermissions, sharePermissions)
        }
    }
}

fun handlePermissionsResult(activity: ShareActivity, requestCode: Int, grantResults: IntArray) = with(activity) {
    if(requestCode == REQUEST_SAVE_GALLERY){
        if (PermissionUtils.verifyPermissions(*grantResults)) {
            saveToGallery()
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *savePermissions2)) {
            showSettingsSnackbar()
        } else {
            showPermissionRationale()
        }
    }else if(requestCode == sharePermissions){
        if (PermissionUtils.verifyPermissions(*grantResults)) {
            pendingRequest?.grant()
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *savePermissions)) {
            showSettingsSnackbar()
        } else {
            showPermissionRationale()
        }
        // Cleared whether granted or denied, so a stale request is never granted by a later
        // result.
        pendingRequest = null
    }
}

fun saveToGalleryWithPermissionCheck(activity: ShareActivity) = with(activity) {
    if(PermissionUtils.hasSelfPermissions(this, *savePermissions2)){
        saveToGallery()
    }else if(PermissionUtils.shouldShowRequestPermissionRationale(this, *savePermissions2)){
        showRationaleDialog(WeakPermissionRequest(this))
    }else{
        ActivityCompat.requestPermissions(this, savePermissions2, REQUEST_SAVE_GALLERY)
    }
}
