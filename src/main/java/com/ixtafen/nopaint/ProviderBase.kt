package com.ixtafen.nopaint

import java.io.InputStream

/**
 * A [ColorSource] for the animated preview and the video, which always has an outline.
 */
interface ProviderBase : ColorSource {

    override val outlineStream: InputStream

    /**
     * Largest side the preview renders at; larger views scale it up. No cap by default.
     */
    val maxSize: Int
        get() = Int.MAX_VALUE
}
