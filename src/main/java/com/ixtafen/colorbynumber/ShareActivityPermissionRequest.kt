package com.ixtafen.colorbynumber

import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import share.social.media.SocialMedia
import java.lang.ref.WeakReference

// ktlint-disable max-line-length
class ShareActivityPermissionRequest(
    target: ShareActivity,
    private val socialMedia: SocialMedia
): GrantableRequest {
    /**
     * Held weakly so a pending request does not keep the activity alive; if the activity is gone,
     * each call does nothing.
     */
    private val targetRef = WeakReference(target)

    // asks for the share permissions
    override fun proceed() {
        targetRef.get()?.let {
            ActivityCompat.requestPermissions(it, sharePermissionsArray, requestShare)
        }
    }

    // runs the video generation for the chosen social media
    override fun grant() {
        targetRef.get()?.generateVideo(socialMedia)
    }

    // declined at the rationale: shows the denied prompt
    override fun cancel() {
        targetRef.get()?.showPermissionRationale()
    }
}
