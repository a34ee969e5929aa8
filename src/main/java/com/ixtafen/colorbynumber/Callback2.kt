package com.ixtafen.colorbynumber

/**
 * Listener for two events: an index change and a reset.
 */
interface Callback2 {
    fun onIndexChanged(index: Int)

    fun onReset()
}
