package com.ixtafen.colorbynumber

import androidx.core.app.ActivityCompat
import permissions.dispatcher.a_2
import share.social.media.SocialMedia
import java.lang.ref.WeakReference

// ktlint-disable max-line-length
class ShareActivityPermissionRequest(
    target: ShareActivity,
    private val socialMedia: SocialMedia
): a_2 {
    /**
     * Held weakly so a pending request does not keep the activity alive; if the activity is gone,
     * both calls do nothing.
     */
    private val targetRef = WeakReference(target)

    // asks for the share permissions
    override fun a() {
        targetRef.get()?.let {
            ActivityCompat.requestPermissions(it, SHARE_PERMISSIONS, REQUEST_SHARE)
        }
    }

    // runs the video generation for the chosen social media
    override fun b() {
        targetRef.get()?.generateVideo(socialMedia)
    }
}
